package com.oblatix.sports.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.device.CameraActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.util.concurrent.Callable;

/** Home's connect button with the stand-in camera on loopback (camera.host=127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ConnectCameraTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @Before
    public void startCamera() throws Exception {
        camera = new StandInCamera(tmp.newFolder("media"), "127.0.0.1");
        camera.start();
    }

    @After
    public void stopCamera() {
        if (DomorApplication.getInstance().deviceClient != null) {
            DomorApplication.getInstance().deviceClient.disconnect();
        }
        camera.stop();
    }

    @Test
    public void deviceWifiPowersCameraOnThenOpensS5Screen() throws Exception {
        camera.setPoweredOn(false);
        final Activity home = clickConnect("10.15.12.2");
        Intent next = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(home).getNextStartedActivity();
            }
        });
        assertEquals(S5CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PowerOn", camera.lastReceived(4096).optString("param"));
        assertEquals(0, DeviceUtils.getStatus());

        // a notification the camera pushes reaches the open screen
        final Activity screen = Robolectric.buildActivity(S5CameraActivity.class, next).setup().get();
        waitFor(new Callable<JSONObject>() {
            public JSONObject call() {
                return camera.lastReceived(1024);
            }
        });
        camera.setSdCard("full");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.camera_sdcard_full).equals(ShadowToast.getTextOfLatestToast()) ? true : null;
            }
        });
    }

    @Test
    public void hotspotWifiOpensCameraScreen() throws Exception {
        final Activity home = clickConnect("192.168.42.2");
        Intent next = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(home).getNextStartedActivity();
            }
        });
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, camera.getSessionCount());
    }

    @Test
    public void otherWifiShowsConnectHelp() throws Exception {
        clickConnect("192.168.1.7");
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(help.findViewById(R.id.right_btn));
        assertEquals(0, camera.getReceived().size());
    }

    private Activity clickConnect(String phoneIp) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ClassParameter.from(InetAddress.class, InetAddress.getByName(phoneIp)));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.image_connect_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Runs the main looper until the check gives non-null, for up to 20 s. */
    public static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = check.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(value);
        return value;
    }
}
