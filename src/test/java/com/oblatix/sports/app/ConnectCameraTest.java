package com.oblatix.sports.app;

import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.device.CameraActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home's connect button with the stand-in camera on loopback (camera.host=127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ConnectCameraTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started anew in setUp and stopped in tearDown, so power or SD card state set on it never
     * carries into another test.
     */
    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = startCamera(tmp.newFolder("media"), "127.0.0.1");
    }

    @After
    public void tearDown() {
        stopCamera(camera);
    }

    @Test
    public void deviceWifiPowersCameraOnThenOpensS5Screen() throws Exception {
        // Starting powered off makes the app send the power-on request checked below before it can
        // open the S5 screen.
        camera.setPoweredOn(false);
        final Activity home = clickConnect("10.15.12.2");
        // waitUntil turns the looper in rounds for up to 20 s until a started intent appears,
        // since the start comes only after the camera has answered.
        Intent next = waitUntil(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(S5CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PowerOn", camera.lastReceived(4096).optString("param"));
        // 0 is the status DeviceUtils reports after a successful connect, as CameraClientTest also
        // shows.
        assertEquals(0, DeviceUtils.getStatus());

        // a notification the camera pushes reaches the open screen
        final Activity screen = Robolectric.buildActivity(S5CameraActivity.class, next).setup().get();
        // the camera's modes are on the strip before it pushes anything
        waitUntil(() -> ((TextView) ((ViewGroup) screen.findViewById(R.id.panel_mode)).getChildAt(0)).length() > 0);
        // Changing the camera's SD state makes it push a notification; showedToast searches every
        // toast shown, not only the latest.
        camera.setSdCard("full");
        waitUntil(() -> ShadowToast.showedToast(screen.getString(R.string.camera_sdcard_full)));
    }

    /** Cancelling the wait while the camera is off: the next poll connects nothing. */
    @Test
    public void cancellingThePowerOnWaitConnectsNothing() throws Exception {
        camera.setPoweredOn(false);
        Activity home = clickConnect("10.15.12.2");
        ShadowDialog.getLatestDialog().cancel();
        long end = System.currentTimeMillis() + 5000; // two polls and a connect
        // Sleeping in real time lets the app's polling go on while idle() turns the main looper,
        // so anything the cancelled wait still posted gets its chance to start an activity.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestMedia.idle();
        }
        // Both checks are needed: no screen opened, and the camera saw no session begin.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, camera.getSessionCount());
    }

    @Test
    public void hotspotWifiOpensCameraScreen() throws Exception {
        final Activity home = clickConnect("192.168.42.2");
        Intent next = waitUntil(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The camera counts the sessions started; one means the app connected exactly once.
        assertEquals(1, camera.getSessionCount());
    }

    @Test
    public void otherWifiShowsConnectHelp() throws Exception {
        clickConnect("192.168.1.7");
        // The click plus the single idle in clickConnect is enough to show the dialog, so no wait
        // is needed here.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(help.findViewById(R.id.right_btn));
        // An empty received list shows nothing at all was sent to the camera for this network.
        assertEquals(0, camera.getReceived().size());
    }

    /**
     * joinWifi runs before home is built and clicked, so the address is already in place; the
     * single idle runs what the click posted without waiting for any network reply.
     */
    private Activity clickConnect(String phoneIp) throws Exception {
        joinWifi(phoneIp);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.image_connect_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
