/*
 * Base for activities that talk to the camera device. On resume it adds one CommandListener to the
 * application's device client, and on stop it removes it. That listener sends status changes,
 * notifications and responses to this class's hooks and then to the subclass's abstract handlers.
 * Notifications update the shared SD card status string in DomorApplication.settings and,
 * depending on the host activity's type, show toasts or dialogs or return to MainActivity.
 * sendCommandAndWait pairs sendCommand with the responseWait object to block until a result
 * arrives.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.CommandListener;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.device.carvr.CarVRCameraActivity;
import com.oblatix.sports.device.carvr.S1CCameraAlbum;
import com.oblatix.sports.device.data.PowerOffEvent;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.workshop.DownloadActivity;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends RootActivity {
    /**
     * Starts at -1 and is replaced in onCreate only when a device client exists; onStatusChanged
     * compares new values against it.
     */
    public volatile int deviceStatus = -1;
    protected Handler uiHandler;
    public DomorApplication app;
    public WaitObject responseWait;
    /**
     * Read only by showNoSdcardDialog, where a SettingActivity host shows the dialog just when
     * this equals 2.
     */
    protected int pageMode;
    public HashMap<String, String> params;
    /**
     * Returned by sendCommandAndWait as read right after the wait ends.
     */
    public volatile int lastResult;
    /**
     * Set true in onDestroy and never cleared here.
     */
    public boolean destroyed;
    public CommandListener eventListener;

    public BaseActivity() {
        uiHandler = new Handler();
        app = null;
        responseWait = new WaitObject();
        params = new HashMap<String, String>();
        lastResult = 0;
        destroyed = false;
        // The same instance is passed to addListener and removeListener, so it must not be
        // replaced between onResume and onStop or removal will not match.
        eventListener = new CommandListener() {
            @Override
            public final boolean onStatusChange(int n) {
                return BaseActivity.this.onStatusChanged(n);
            }

            @Override
            public final boolean onNotify(final JSONObject jsonObject) {
                // The firmware check activity skips the built-in SD card and power-off handling
                // but still gets onNotifyReceived.
                if (!(BaseActivity.this instanceof DeviceFirmWareCheckDownLoadActivity)) {
                    BaseActivity.this.handleDeviceEvent(jsonObject);
                    BaseActivity.this.handleNotifyPowerOff(jsonObject);
                }
                // The subclass's result is what the device client receives for this notification.
                return BaseActivity.this.onNotifyReceived(jsonObject);
            }

            @Override
            public final boolean onResponse(final JSONObject jsonObject, final int n, final int n2) {
                return BaseActivity.this.onDataReceived(jsonObject, n, n2);
            }
        };
    }

    /**
     * The disconnect happens at once on the calling thread. The UI work then runs only for
     * CameraAlbum, S5SettingActivity and S5CameraActivity hosts. All three post PowerOffEvent, but
     * only the first two also jump to MainActivity.
     */
    private void handleNotifyPowerOff(final JSONObject jsonObject) {
        if (jsonObject.optString("type").equals("Notify_Power_Off")) {
            DomorApplication.getInstance().deviceClient.disconnect();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BaseActivity.this.getHostActivity() instanceof CameraAlbum || BaseActivity.this.getHostActivity() instanceof S5SettingActivity || BaseActivity.this.getHostActivity() instanceof S5CameraActivity) {
                        EventBus.getDefault().post(new PowerOffEvent(true));
                        if (!(BaseActivity.this.getHostActivity() instanceof S5CameraActivity)) {
                            // 67108864 = FLAG_ACTIVITY_CLEAR_TOP
                            final Intent addFlags = new Intent(BaseActivity.this.getHostActivity(), MainActivity.class).addFlags(67108864);
                            BaseActivity.this.getHostActivity().startActivity(addFlags);
                        }
                    }
                }
            });
        }
    }

    /**
     * The click handler always dismisses first, and only a view whose id is 1 then starts
     * MainActivity.
     */
    private void showDisconnectedDialog() {
        DialogHelper.showDialog(this.getHostActivity(), this.getHostActivity().getResources().getString(R.string.camera_disconnected), this.getHostActivity().getResources().getString(R.string.ok), null, false, false, null, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DialogHelper.dismissDialog(BaseActivity.this.getHostActivity());
                switch (view.getId()) {
                    case 1:
                        final Intent addFlags = new Intent(BaseActivity.this.getHostActivity(), MainActivity.class).addFlags(67108864);
                        BaseActivity.this.getHostActivity().startActivity(addFlags);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only album, camera and download hosts, or a SettingActivity with pageMode 2, get the dialog;
     * for any other host the call does nothing.
     */
    private void showNoSdcardDialog() {
        final boolean isAlbum = this.getHostActivity() instanceof CameraAlbum;
        if (isAlbum || this.getHostActivity() instanceof CameraActivity || this.getHostActivity() instanceof DownloadActivity || (this.getHostActivity() instanceof SettingActivity && this.pageMode == 2)) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A camera host runs its onSdcardFull hook before the dialog appears.
                    if (BaseActivity.this.getHostActivity() instanceof CameraActivity) {
                        BaseActivity.this.onSdcardFull();
                    }
                    DialogHelper.showDialog(BaseActivity.this.getHostActivity(), BaseActivity.this.getHostActivity().getResources().getString(R.string.no_sdcard), BaseActivity.this.getHostActivity().getResources().getString(R.string.ok), null, false, false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Here the dialog is dismissed only for id 1; clicks on other views
                            // leave it shown.
                            switch (view.getId()) {
                                case 1:
                                    DialogHelper.dismissDialog(BaseActivity.this.getHostActivity());
                                    final Intent addFlags = new Intent(BaseActivity.this.getHostActivity(), MainActivity.class).addFlags(67108864);
                                    BaseActivity.this.getHostActivity().startActivity(addFlags);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns -1 when waitFor returns false within the 10000 timeout, otherwise lastResult as read
     * after the wait. Whoever signals responseWait must store lastResult before signalling, or a
     * stale value is returned. If no device client exists, nothing is sent and the call simply
     * waits out the timeout.
     */
    public int sendCommandAndWait(final int n, final String s, final String s2) {
        this.sendCommand(n, s, s2);
        final boolean signaled = this.responseWait.waitFor(10000L);
        final int lastResult = this.lastResult;
        if (!signaled) {
            return -1;
        }
        return lastResult;
    }

    /**
     * Posted through uiHandler so it can be called from listener threads.
     */
    public void showToast(final int n) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(BaseActivity.this.getHostActivity(), n);
            }
        });
    }

    /**
     * Hook that receives the raw param of every non-empty Notify_Sd_Card notice, after the toast
     * for it.
     */
    public void onSdcardParam(final String str) {
    }

    protected abstract boolean onNotifyReceived(final JSONObject p0);

    protected abstract boolean onDataReceived(final JSONObject p0, final int p1, final int p2);

    /**
     * Silently drops the command when the application or its device client is missing.
     */
    public void sendCommand(final int n, final String s, final String s2) {
        if (this.app != null && this.app.deviceClient != null) {
            this.app.deviceClient.sendCommand(n, s, s2);
        }
    }

    /**
     * All work runs on the UI thread. On hotspot Wi-Fi the notification type itself names the SD
     * card event. On device Wi-Fi only Notify_Sd_Card is handled, with the event carried in param.
     */
    public void handleDeviceEvent(final JSONObject jsonObject) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (jsonObject != null && jsonObject.has("type")) {
                        final String string = jsonObject.getString("type");
                        // Hotspot is tested first, so if both Wi-Fi checks were true only this
                        // branch runs.
                        if (DeviceUtils.isHotspotWifi()) {
                            if (string.equals("sdcard removed")) {
                                DomorApplication.getInstance();
                                DomorApplication.settings.put("Sd_Card_Status", "no card");
                                BaseActivity.this.showNoSdcardDialog();
                            } else if (string.equals("sd card insert")) {
                                DomorApplication.getInstance();
                                DomorApplication.settings.put("Sd_Card_Status", "normal");
                                BaseActivity.this.showToast(R.string.sdcard_insert);
                            } else if (string.equals("warning card full")) {
                                DomorApplication.getInstance();
                                // The toast shows only on a change from normal. For example, a
                                // second full warning finds "full" already stored and shows no
                                // toast, though onSdcardFull is still posted each time.
                                if ("normal".equals(DomorApplication.settings.get("Sd_Card_Status"))) {
                                    BaseActivity.this.showToast(R.string.sdcard_full);
                                }
                                DomorApplication.getInstance();
                                DomorApplication.settings.put("Sd_Card_Status", "full");
                                BaseActivity.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseActivity.this.onSdcardFull();
                                    }
                                });
                            } else if (string.equals("warning no card")) {
                                DomorApplication.getInstance();
                                DomorApplication.settings.put("Sd_Card_Status", "no card");
                                BaseActivity.this.showNoSdcardDialog();
                            } else if (string.equals("STORAGE_RUNOUT")) {
                                DomorApplication.getInstance();
                                DomorApplication.settings.put("Sd_Card_Status", "error");
                                BaseActivity.this.showNoSdcardDialog();
                            } else if (string.equals("STORAGE_IO_ERROR")) {
                                DomorApplication.getInstance();
                                DomorApplication.settings.put("Sd_Card_Status", "error");
                                BaseActivity.this.showNoSdcardDialog();
                            } else if (string.equals("LOW_SPEED_CARD")) {
                                BaseActivity.this.showToast(R.string.low_speed_card);
                            } else if (string.equals("CANNOT_ISSUE_PIV")) {
                                BaseActivity.this.showToast(R.string.error);
                            }
                        } else if (DeviceUtils.isDeviceWifi() && string.equals("Notify_Sd_Card")) {
                            final String optString = jsonObject.optString("param");
                            // A missing or empty param is ignored entirely, including the
                            // onSdcardParam hook. An unknown non-empty value shows no toast but
                            // still reaches the hook.
                            if (!TextUtils.isEmpty(optString)) {
                                if (optString.equals("remove")) {
                                    BaseActivity.this.showToast(R.string.camera_sdcard_remove);
                                    // finishOnError closes the screen only for a CameraAlbum host.
                                    BaseActivity.this.finishOnError();
                                } else if (optString.equals("insert")) {
                                    BaseActivity.this.showToast(R.string.camera_sdcard_insert);
                                } else if (optString.equals("full")) {
                                    BaseActivity.this.showToast(R.string.camera_sdcard_full);
                                } else if (optString.equals("error")) {
                                    BaseActivity.this.showToast(R.string.camera_sdcard_error);
                                    BaseActivity.this.finishOnError();
                                }
                                BaseActivity.this.onSdcardParam(optString);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * A disconnect dialog appears only when the stored status is 0 and the new value differs, and
     * only for the listed subclasses. For example, 0 then 2 on a CameraActivity stores 2 and posts
     * the dialog. 0 then 2 on an unlisted subclass leaves deviceStatus at 0. Any other starting
     * value just stores n. Always returns false.
     */
    protected boolean onStatusChanged(final int n) {
        Logger.debug("BaseActivity", "current status = " + this.deviceStatus + "   new value =" + n);
        if (this.deviceStatus == 0 && n != this.deviceStatus) {
            if (DeviceUtils.isDeviceWifi() && !(this.getHostActivity() instanceof S5CameraActivity) && !(this.getHostActivity() instanceof S5SettingActivity) && this.getHostActivity() instanceof CameraAlbum) {
            }
            if (n != 0 && (this instanceof S1CCameraAlbum || this instanceof CarVRCameraActivity || this instanceof CameraActivity || this instanceof SettingActivity || this instanceof CameraAlbum || this instanceof S5CameraActivity || this instanceof S5SettingActivity)) {
                this.deviceStatus = n;
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.this.showDisconnectedDialog();
                    }
                });
            }
        } else {
            this.deviceStatus = n;
        }
        return false;
    }

    public void sendToDevice(final JSONObject jsonObject) {
        if (this.app != null && this.app.deviceClient != null) {
            this.app.deviceClient.sendJson(jsonObject);
        }
    }

    /**
     * Clears every entry in the shared settings map, not just SD card keys, then stores only the
     * first key of each array element. For example,
     * [{"Sd_Card_Status":"normal"},{"a":"1","b":"2"}] stores Sd_Card_Status and whichever of a or
     * b the iterator yields first. If an exception occurs partway, the map keeps only the entries
     * stored so far.
     */
    public void updateSdcardParams(final JSONObject jsonObject) {
        try {
            final JSONArray jsonArray = jsonObject.getJSONArray("param");
            final int length = jsonArray.length();
            DomorApplication.getInstance();
            DomorApplication.settings.clear();
            for (int i = 0; i < length; ++i) {
                final JSONObject entry = jsonArray.getJSONObject(i);
                final Iterator<String> keys = entry.keys();
                if (keys.hasNext()) {
                    final String key = keys.next().toString();
                    final String value = entry.getString(key);
                    DomorApplication.getInstance();
                    DomorApplication.settings.put(key, value);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every type check, dialog and navigation here goes through this, so a subclass can redirect
     * them to another activity.
     */
    protected Activity getHostActivity() {
        return this;
    }

    /**
     * Called on every onResume and undone in onStop, so notifications arrive only while the
     * activity is started.
     */
    protected void registerListener() {
        if (this.app != null && this.app.deviceClient != null) {
            this.app.deviceClient.addListener(this.eventListener);
        }
    }

    protected void unregisterListener() {
        if (this.app != null && this.app.deviceClient != null) {
            this.app.deviceClient.removeListener(this.eventListener);
        }
    }

    /**
     * Hook run from onResume once the Wi-Fi and device status checks pass.
     */
    public void onDeviceReady() {
    }

    /**
     * Only a CameraAlbum host is finished; for other hosts this does nothing.
     */
    public void finishOnError() {
        if (this.getHostActivity() instanceof CameraAlbum) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.getHostActivity().finish();
                }
            });
        } else if (this.getHostActivity() instanceof S5SettingActivity) {
        }
    }

    /**
     * Hook posted on each card-full warning and before the no-card dialog on camera hosts.
     */
    public void onSdcardFull() {
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Until this runs, app is null, so sendCommand, sendToDevice and listener registration are
        // no-ops.
        this.app = DomorApplication.getInstance();
        if (this.app != null && this.app.deviceClient != null) {
            this.deviceStatus = DeviceUtils.getStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.registerListener();
        // For these types, CameraAlbum.isActive is set unless this is the album itself. The device
        // must be on either Wi-Fi kind and report a normal status, or the disconnect dialog shows.
        if (this instanceof CarVRCameraActivity || this instanceof CameraActivity || this instanceof SettingActivity || this instanceof CameraAlbum || this.getHostActivity() instanceof S5SettingActivity) {
            if (!(this instanceof CameraAlbum)) {
                CameraAlbum.isActive = true;
            }
            if (DeviceUtils.isHotspotWifi() || DeviceUtils.isDeviceWifi()) {
                if (DeviceUtils.isStatusNormal()) {
                    onDeviceReady();
                } else {
                    this.showDisconnectedDialog();
                }
            } else {
                this.showDisconnectedDialog();
            }
        } else if (this instanceof S5CameraActivity || this instanceof CarVRCameraActivity) {
            if (!(this instanceof CameraAlbum)) {
                CameraAlbum.isActive = true;
            }
            // On device Wi-Fi with an abnormal status, the dialog shows only when the shutdown
            // controller reports power on.
            if (DeviceUtils.isDeviceWifi() && DeviceUtils.isStatusNormal()) {
                this.onDeviceReady();
            } else if (!DeviceUtils.isDeviceWifi() || ((S5CameraActivity) this.getHostActivity()).shutdownController.powerOn) {
                this.showDisconnectedDialog();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterListener();
    }
}
