/*
 * Home screen that opens the local album, the app settings, or a Wi-Fi connection to a camera. A
 * connect tap sets the shared connecting flag. On device Wi-Fi a worker thread polls the camera's
 * power state, powers it on if needed and then calls connectDevice on the UI thread; on hotspot
 * Wi-Fi connectDevice runs at once; on any other network a help dialog appears. connectDevice
 * registers deviceCallback, and a status 0 from it opens a camera screen; dismissing the loading
 * dialog clears the flag and ends the attempt. On create it also starts location updates and
 * checks for firmware upgrades.
 */
package com.oblatix.sports.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblatix.sports.common.CommandListener;
import com.oblatix.sports.common.DeviceSession;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.CameraActivity;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.data.CloseEvent;
import com.oblatix.sports.device.upgrade.DeviceFirmWareService;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.social.settings.AppSettings;
import com.oblatix.sports.widget.LoadingDialog2;
import com.oblatix.sports.widget.ToastUtil;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RootActivity implements View.OnClickListener {

    private ImageView connectCameraImage, albumImage, upgradeTipImage;
    private TextView connectCameraText;
    private LayoutInflater layoutInflater = null;
    private Object lock = new Object();
    /**
     * True from a connect tap until a status-0 callback, a power poll that gives up, or dismissal
     * of the loading dialog; atomic because both the UI thread and the polling thread read and
     * change it.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Kept so that a second tap while the help dialog is showing does not open another one.
     */
    private Dialog connectHelpDialog = null;
    /**
     * Static, so it is shared by all instances of this activity; the first back press sets it and
     * a timer clears it 2000 ms later.
     */
    private static Boolean exitPressedOnce = false;
    /**
     * Built lazily by showLoading and reused for every connection step; each step only swaps its
     * message.
     */
    private LoadingDialog2 loadingDialog;
    private Button settingsButton;
    /**
     * Result of the last firmware download event acted on. Only a result of 4 ever updates it, so
     * after the first 4 this instance does not start the service again.
     */
    private int lastDownloadStatus = -3;

    /**
     * Builds a device identifier from the build serial, the Android ID,
     * the CPU serial and the current time.
     *
     * @param context
     * @return device id
     */
    public static String getDeviceId(Context context) {
        // Each of the three parts falls back to a fixed run of zeros when it is null, empty,
        // "unknown" or "UNKNOWN", so no part is ever missing from the id.
        String serial = Build.SERIAL;
        if (serial == null || serial.equals("") || serial.equals("unknown")
                || serial.equals("UNKNOWN")) {
            serial = "0000000000000000";
        }
        Logger.debug("MainActivity", "android.os.Build.SERIAL:" + serial);

        Logger.debug("MainActivity", "android.os.Build.SERIAL:" + serial);

        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.equals("")
                || androidId.equals("unknown") || androidId.equals("UNKNOWN")) {
            androidId = "0000000000000000";
        }
        Logger.debug("MainActivity", "androidId:" + androidId);
        Logger.debug("MainActivity", "androidId:" + androidId);

        String cpuInfo = readCpuSerial();
        if (cpuInfo == null || cpuInfo.equals("") || cpuInfo.equals("unknown")
                || cpuInfo.equals("UNKNOWN")) {
            cpuInfo = "0000000000000000";
        }
        Logger.debug("MainActivity", cpuInfo);
        Logger.debug("MainActivity", cpuInfo);

        // The current time in milliseconds goes last, so the id differs between calls made at
        // different milliseconds and is not a fixed key for the device.
        StringBuffer deviceInfo = new StringBuffer();
        deviceInfo.append(serial).append(androidId).append(cpuInfo)
                .append(System.currentTimeMillis());
        Logger.debug("MainActivity", deviceInfo.toString());
        return deviceInfo.toString();
    }

    /**
     * The first call builds the dialog with the given message. Later calls replace the message,
     * and show is skipped when the dialog is already visible, so repeated calls during one
     * connection only change the text.
     */
    private void showLoading(int id) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this, id, true, true);
        } else {
            loadingDialog.setMessage(id);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    /**
     * The tip image's drawable is cast to AnimationDrawable, so it must be one. Hiding clears any
     * view animation and removes the view from layout.
     */
    private void setUpgradeTipVisible(boolean show) {
        if (show) {
            upgradeTipImage.setVisibility(View.VISIBLE);
            AnimationDrawable animation = (AnimationDrawable) upgradeTipImage
                    .getDrawable();
            animation.start();
        } else {
            upgradeTipImage.clearAnimation();
            upgradeTipImage.setVisibility(View.GONE);
        }
    }

    /**
     * 获取设备的CPU 序列号
     *
     * @return CPU 序列号, 读取失败为"0000000000000000"
     */
    public static String readCpuSerial() {
        // cpuAddress starts at the fallback and is replaced only when a serial line is found, so a
        // read error or a missing line returns the fallback.
        String str = "", strCPU = "", cpuAddress = "0000000000000000";
        Process pp = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        try {
            // 读取CPU信息
            pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            ir = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(ir);
            // 查找CPU序列号, /proc/cpuinfo 中以 Serial 开头的一行, 取冒号后面的部分
            for (int i = 1; i < 100; i++) {
                // The enclosing loop allows at most 99 reads; end of output or a match ends it
                // sooner.
                str = input.readLine();
                if (str != null) {
                    // Matches "Serial" anywhere in the line and keeps what follows the first
                    // colon, trimmed; e.g. "Serial : 0a1b" gives "0a1b". With no colon, indexOf
                    // gives -1, the substring starts at 0, and the whole trimmed line is returned.
                    if (str.indexOf("Serial") > -1) {
                        // 提取序列号
                        strCPU = TextUtils.substring(str, str.indexOf(":") + 1,
                                str.length());
                        // 去空格
                        cpuAddress = strCPU.trim();
                        break;
                    }
                } else {
                    // 文件结尾退出
                    break;
                }
            }
        } catch (IOException ex) {
            // 赋予默认值
            ex.printStackTrace();
        } catch (Exception e) {
        } finally {
            // The readers are closed before the process is destroyed, each in its own try, so a
            // failed close does not skip the later steps.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (pp != null) {
                pp.destroy();
            }
        }

        return cpuAddress;
    }

    /**
     * A first press shows a toast and opens a 2000 ms window. A second press inside that window
     * cancels the toast, asks the application to exit and then ends the process.
     */
    private void handleBackPress() {
        if (!exitPressedOnce) {
            exitPressedOnce = true;
            ToastUtil.show(this, R.string.exit_by_2click,
                    Toast.LENGTH_SHORT);

            // A new Timer is made for each first press; its task clears the flag and cancels the
            // timer, so the timer's thread ends after its one run.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    exitPressedOnce = false;
                    timer.cancel();
                }
            }, 2000);

        } else {
            ToastUtil.cancel();
            DomorApplication.getInstance().exitApp();
            System.exit(0);
        }
    }

    /**
     * A new dialog is built only when none exists or the last one is no longer showing, so taps
     * while it is open do nothing.
     */
    private void showConnectHelpDialog() {
        if (connectHelpDialog == null || !connectHelpDialog.isShowing()) {
            connectHelpDialog = new Dialog(this, R.style.ShareDialog);

            View view = LayoutInflater.from(this).inflate(
                    R.layout.connect_device_dialog, null);
            connectHelpDialog.setContentView(view);
            final Button rightButton = (Button) view.findViewById(R.id.right_btn);
            final Button leftButton = (Button) view.findViewById(R.id.left_btn);
            final ImageView closeImage = (ImageView) view.findViewById(R.id.img_close);
            // One listener serves all three views and tells them apart by reference. The right
            // button opens the system Wi-Fi settings, the left one opens the HTML guide bundled in
            // the app's assets, and the close image only dismisses.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v == rightButton) {
                        Intent intent = new Intent(
                                Settings.ACTION_WIFI_SETTINGS);
                        MainActivity.this.startActivity(intent);
                       connectHelpDialog.dismiss();
                    } else if (v == leftButton) {
                        Intent intent = new Intent(MainActivity.this,
                                ConnectHelpHtmlActivity.class);
                        intent.setData(Uri
                                .parse("file:///android_asset/guide/index.html?"));
                        MainActivity.this.startActivity(intent);
                        connectHelpDialog.dismiss();
                    }else if(v==closeImage){
                    	connectHelpDialog.dismiss();
                    }
                }
            };

            rightButton.setOnClickListener(listener);
            leftButton.setOnClickListener(listener);
            closeImage.setOnClickListener(listener);
            connectHelpDialog.show();
        }
    }

    /**
     * Returns at once unless connecting is set, so a call posted after a cancel does nothing.
     * Otherwise it disconnects and clears any earlier client, shows the connecting message and
     * routes device callbacks to deviceCallback; onDeviceConnectStatus handles the outcome.
     */
    private void connectDevice() {
        if (!connecting.get()) {
            return;
        }
        if (DomorApplication.getInstance().deviceClient != null) {
            DomorApplication.getInstance().deviceClient.disconnect();
            DomorApplication.getInstance().deviceClient = null;
        }
        showLoading(R.string.camera_connecting);
        DomorApplication.getInstance().setCommandListener(deviceCallback);
        FileRepository.reload();
        // Replaces any dismiss listener set in onClick; dismissing the dialog, whether by the user
        // or after success, clears connecting.
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                connecting.set(false);
            }
        });
    }

    // Keeps the location updates running until a GPS fix arrives or about 30 seconds pass.
    private void pollLocationUpdates() {
        // Each pass re-posts itself after 1000 ms and raises the count by one. With no GPS fix,
        // the pass that sees a count of 31 stops updates, about 31 s after start. Only a GPS fix
        // ends it early; a network fix does not.
        if ((locationWaitCount > 30) || gpsLocated) {
            stopLocationUpdates();
            return;
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationWaitCount++;
                pollLocationUpdates();
            }
        }, 1000);
    }

    /**
     * Forwards each of the three device callbacks to a protected method of this activity and
     * returns that method's result, which is false in all three here.
     */
    public CommandListener deviceCallback = new CommandListener() {

        @Override
        public boolean onStatusChange(int connectStatus) {
            return onDeviceConnectStatus(connectStatus);
        }

        @Override
        public boolean onNotify(JSONObject json) {
            return onDeviceJsonMessage(json);
        }

        @Override
        public boolean onResponse(JSONObject json, int type, int errorCode) {
            return onDeviceMessage(json, type, errorCode);
        }
    };

    protected boolean onDeviceConnectStatus(int connectStatus) {
        Logger.debug("MainActivity", "onDeviceConnectStatus  connectStatus = "
                + connectStatus);
        // Only status 0 during an attempt is acted on. getAndSet clears connecting in the same
        // step, so a repeated status 0 for one attempt opens no second screen. A DeviceSession
        // client opens S5CameraActivity and any other client opens CameraActivity; with no client,
        // only the dialog closes.
        if (connectStatus == 0 && connecting.getAndSet(false)) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (DomorApplication.getInstance().deviceClient != null) {
                Intent i = null;
                if (DomorApplication.getInstance().deviceClient instanceof DeviceSession) {
                        i = new Intent(MainActivity.this,
                                S5CameraActivity.class);
                        
                } else 
                    i = new Intent(MainActivity.this,
                            CameraActivity.class);
                
                startActivity(i);
            }
            return false;
        }
        return false;
    }

    protected boolean onDeviceJsonMessage(JSONObject json) {

        return false;
    }

    /**
     * Only a response with error 0 and type 0x03 has an effect: an empty message with what 1 is
     * sent to uiHandler.
     */
    protected boolean onDeviceMessage(JSONObject json, int type, int errortype) {
        if (errortype == 0) {
            switch (type) {
                case 0x03: {
                    uiHandler.sendEmptyMessage(1);
                }
                    break;
            }
        }
        return false;
    }

    /**
     * Acts only on Wi-Fi and when the manager reports a check as due. The check is recorded before
     * it runs, and upgradeEnabled is set so that the download event handler below may start the
     * firmware service.
     */
    public void checkFirmwareUpdate() {
        if (Util.isWifiConnected(this)
                && FirmwareUpgradeManager.getInstance().isCheckDue(
                this)) {
            FirmwareUpgradeManager.getInstance().markCheckedToday(
                    MainActivity.this);
            FirmwareUpgradeManager.upgradeEnabled = true;
            FirmwareUpgradeManager.getInstance().checkUpgrade(FirmwareUpgradeManager.upgradeEnabled);
            
        }
    }

    private int locationWaitCount = 0;
    private LocationManager locationManager;
    private volatile boolean gpsLocated = false;
    /**
     * Stores the first network fix in DomorApplication.lastLocation and unregisters itself; a GPS
     * fix that arrives later overwrites that shared location.
     */
    private LocationListener networkListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            // Called when a new location is found by the network
            // location provider.
            DomorApplication.lastLocation = location;
            locationManager.removeUpdates(networkListener);
            Logger.debug("haha", "NET lat = " + DomorApplication.lastLocation.getLatitude()
                    + ",lon = " + DomorApplication.lastLocation.getLongitude());
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.debug("haha", "NET onStatusChanged");
        }

        public void onProviderEnabled(String provider) {
            Logger.debug("haha", "NET onProviderEnabled");
        }

        public void onProviderDisabled(String provider) {
            Logger.debug("haha", "NET onProviderDisabled");
        }
    };
    /**
     * Works like the network listener, but also sets gpsLocated so the next poll removes both
     * listeners; a network fix not yet received is then dropped.
     */
    private LocationListener gpsListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            // Called when a new location is found by the gps
            // location provider.
            DomorApplication.lastLocation = location;
            gpsLocated = true;
            locationManager.removeUpdates(gpsListener);
            Logger.debug("haha", "GPS lat = " + DomorApplication.lastLocation.getLatitude()
                    + ",lon = " + DomorApplication.lastLocation.getLongitude());
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.debug("haha", "GPS onStatusChanged");
        }

        public void onProviderEnabled(String provider) {
            Logger.debug("haha", "GPS onProviderEnabled");
        }

        public void onProviderDisabled(String provider) {
            Logger.debug("haha", "GPS onProviderDisabled");

        }
    };

    /**
     * Registers only the providers the device has, each with a 1000 ms minimum interval and no
     * minimum distance, then starts the poll that later removes them. requestLocationUpdates
     * throws SecurityException without location permission.
     */
    public void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0, networkListener);
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
                    0, gpsListener);
        pollLocationUpdates();
    }

    /**
     * Needs the locationManager set by startLocationUpdates; removing a listener that has already
     * unregistered itself is allowed.
     */
    public void stopLocationUpdates() {
        locationManager.removeUpdates(networkListener);
        locationManager.removeUpdates(gpsListener);
    }

    @Override
    public void onClick(View v) {
        if (v == albumImage) {
            Intent intent = new Intent(this, LocalAlbumActivity.class);
            startActivity(intent);
        } else if (v == connectCameraImage) {
            // On device Wi-Fi the camera's power state is checked first. The dismiss listener is
            // set before the worker starts, so the worker's loop sees a cancel.
            if (DeviceUtils.isDeviceWifi()) {
                this.connecting.set(true);
                showLoading(R.string.camera_connecting);
                // Cancelling the dialog ends the power-on loop too, before connectDevice is reached.
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        connecting.set(false);
                    }
                });
                // Polls on a worker thread, sleeping 2000 ms between rounds; dialog changes and
                // connectDevice are posted to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String PowerON = null;
                        // Trace: "No" shows the power-on message, requests power-on and queries
                        // again after 2 s; "Yes" sets the address and posts connectDevice; any
                        // other value ends the loop after the sleep. A reply that fails to parse
                        // leaves PowerON unchanged, so after a "No" the loop keeps going; it has
                        // no round limit.
                        do {
                            String info = DeviceUtils.queryStatus();
                            Logger.debug("haha", "info = " + info);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(
                                        info);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            if(jsonObject!=null)
                            	PowerON = jsonObject.optString("PowerON");
                            if (!connecting.get()) {
                                break; // cancelled while the status was being read
                            }
                            if ("No".equals(PowerON)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoading(R.string.camera_power_on);
                                    }
                                });
                                DeviceUtils.powerOn();
                            } else if ("Yes".equals(PowerON)) {
                                String deviceType = jsonObject.optString("Devicetype");
                                // jsonObject is non-null here, because PowerON can only be "Yes"
                                // right after a successful parse. Spaces are stripped from the
                                // device type before setAddress; e.g. "A B" becomes "AB".
                                deviceType = deviceType.replace(" ", "");
                                DeviceUtils.setAddress(deviceType);
                                Logger.debug("haha",
                                        "device type = "
                                                + deviceType);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectDevice();
                                    }
                                });
                                break;
                            }
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while ("No".equals(PowerON)&&connecting.get());
                        if (!"Yes".equals(PowerON)) {
                            // No usable status: the wait ends, and so does the attempt.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                }
                            });
                        }
                    }
                }).start();

            }else if (DeviceUtils.isHotspotWifi()) {
                // Hotspot Wi-Fi skips the power check. The flag is set first because connectDevice
                // returns at once without it.
                this.connecting.set(true);
                connectDevice();
            } else {
                showConnectHelpDialog();
            }
        }
    }

    /**
     * Location updates begin before the layout is set. The views are bound here, before onResume
     * runs and uses upgradeTipImage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startLocationUpdates();
        FacebookSdk.sdkInitialize(this);
        // initializing Twitter API
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                "TWITTER_CONSUMER_KEY",
                "TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new Twitter(
                authConfig));
        setContentView(R.layout.activiyt_main);

        albumImage = (ImageView) findViewById(R.id.image_ablum);
        connectCameraImage = (ImageView) findViewById(R.id.image_connect_camera);
        connectCameraText = (TextView) findViewById(R.id.text_connect_camera);
        upgradeTipImage = (ImageView) findViewById(R.id.img_device_upgrade_tip);

        connectCameraImage.setOnClickListener(this);
        albumImage.setOnClickListener(this);
        settingsButton = (Button) findViewById(R.id.app_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,
                        AppSettings.class);
                MainActivity.this.startActivity(intent);

            }
        });
        getDeviceId(this);
        checkFirmwareUpdate();
        DomorApplication.getInstance().onMainCreated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        activityHelper.release();
        stopLocationUpdates();
    }

    public void onEventMainThread(CloseEvent event) {
        if (event.resId != 0) showLoading(event.resId); // the upgrade flag's CloseEvent carries no message
    }
    
    /**
     * Starts DeviceFirmWareService with type 5 and auto-download on, but only for the first result
     * 4 this instance sees and only while upgradeEnabled is set, as checkFirmwareUpdate does.
     */
    public void onEventMainThread(DownLoadFirmWareEvent event) {
        if (event.result==4&&lastDownloadStatus != event.result) {
            lastDownloadStatus = event.result;
            if (FirmwareUpgradeManager.upgradeEnabled) {
                Intent intent2 = new Intent(this, DeviceFirmWareService.class);
                intent2.putExtra("extra_type", 5);
                intent2.putExtra("is_auto_download", true);
                startService(intent2);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();

        }
        return false;
    }

    /**
     * Read on every resume so that the tip follows the manager's flag after the user returns from
     * other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (FirmwareUpgradeManager.getInstance().getUpgradeFlag()) {
            setUpgradeTipVisible(true);
        } else {
            setUpgradeTipVisible(false);
        }
    }
}
