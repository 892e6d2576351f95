/*
 * Runs the S5 and car-recorder live screens against a StandInCamera on loopback, after setUp has
 * joined Wi-Fi and connected. open() creates each screen, gives it a preview surface, and records
 * its controller in opened. tearDown then pauses, stops and destroys whatever is still open before
 * it stops the camera and drains pending requests. startedOnce handles a screen handover: it takes
 * the single started intent, lets the finishing screen's requests run out, and destroys that
 * screen. Camera effects are checked through lastReceived message ids, capture state and settings
 * paths.
 */
package com.oblatix.sports.device;

import static com.oblatix.sports.common.TestMedia.connectCamera;
import static com.oblatix.sports.common.TestMedia.drain;
import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.device.carvr.CarVRCameraActivity;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.widget.QuickSettingDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The S5 and car-recorder live screens against the stand-in camera, on simulated camera Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class S5CameraActivityTest {
    /** An address of our own on loopback, so that other tests' cameras do not collide. */
    private static final String HOST = "127.0.5.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File media;
    /**
     * Controllers in the order they were opened; startedOnce removes the first entry, which must
     * be the screen being handed over.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        media = tmp.newFolder("DCIM");
        camera = startCamera(media, HOST);
        joinWifi("10.15.12.2");
        connectCamera();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are torn down before the camera stops, then drain() lets their outstanding
        // requests finish so they do not reach the next test.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        stopCamera(camera);
        drain();
    }

    @Test
    public void showsStatusModesAndPreview() throws Exception {
        new File(media, "100MEDIA").mkdirs();
        Files.write(new File(media, "100MEDIA/VID00001.MP4").toPath(), new byte[20000]);
        // The Player's byte counter is read before the screen opens, so the wait below proves that
        // preview bytes arrive from this screen.
        final long before = Player.getInstance().getInputBytes();
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        assertEquals("Video", modeText(screen, 0));
        assertEquals("Photo", modeText(screen, 1));
        ImageView battery = (ImageView) screen.findViewById(R.id.image_battery_icon);
        assertEquals(R.drawable.battery_04, shadowOf(battery.getDrawable()).getCreatedFromResId());
        final TextView sd = (TextView) screen.findViewById(R.id.sdcard_status_info);
        // The camera's "Video Ability" is in seconds; times 1000 gives the milliseconds
        // Util.formatTime takes.
        assertEquals(screen.getString(R.string.ability_video_time,
                Util.formatTime(Long.parseLong(screen.params.get("Video Ability")) * 1000)), sd.getText().toString());
        waitUntil(() -> Player.getInstance().getInputBytes() > before);

        camera.setSdCard("full");
        waitUntil(() -> screen.getString(R.string.camera_sdcard_is_full).equals(sd.getText().toString()));
    }

    @Test
    public void videoCaptureStartsAndStopsRecording() throws Exception {
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        screen.findViewById(R.id.btn_capture).performClick();
        // The recording time must read as three two-digit fields, such as "00:00:01", on the
        // status overlay.
        waitUntil(() -> camera.isRecording() && screen.statusOverlay != null && ((TextView) screen.statusOverlay
                .findViewById(R.id.text_recording_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        screen.findViewById(R.id.btn_capture).performClick();
        waitUntil(() -> !camera.isRecording() && screen.statusOverlay == null);
    }

    @Test
    public void singleModeCaptureAddsPhoto() throws Exception {
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        switchTo(screen, 1, "Single");
        screen.findViewById(R.id.btn_capture).performClick();
        // Message 1088 is what the camera receives for this single-photo capture, together with
        // one new JPG on its card.
        waitUntil(() -> photos(media) == 1 && camera.lastReceived(1088) != null);
    }

    @Test
    public void captureRefusedForFullCardShowsCardFull() throws Exception {
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        camera.setSdCard("full");
        // The screen must have taken in the full-card status before the click, otherwise the toast
        // below would not be tested.
        waitUntil(() -> "full".equals(screen.params.get("sd card")));
        // Clears earlier toasts, so that only one shown after this click can pass the check.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_capture).performClick();
        waitUntil(() -> ShadowToast.showedToast(screen.getString(R.string.camera_sdcard_full)));
        // The capture request still reaches the camera (1072, as in video mode); the refusal comes
        // back from the camera, which does not start recording.
        assertNotNull(camera.lastReceived(1072));
        assertFalse(camera.isRecording());
    }

    @Test
    public void quickSettingsListModeSettingsAndSendChange() throws Exception {
        S5CameraActivity screen = open(S5CameraActivity.class, null);
        screen.findViewById(R.id.img_more_settings).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QuickSettingDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_setting);
        assertEquals("Video settings", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        int protune = -1;
        // Finds the Protune row by key and not by position. If no row matches, protune stays -1
        // and getView fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Protune".equals(((S5SettingFragment.SettingItem) list.getAdapter().getItem(i)).key)) {
                protune = i;
            }
        }
        assertEquals(6, list.getAdapter().getCount());
        list.getAdapter().getView(protune, null, list).findViewById(R.id.btn_switch).performClick();
        waitUntil(() -> "On".equals(camera.getSetting("Video Settings/Protune")));
    }

    @Test
    public void drivingModeOpensOneCarRecorderWhoseButtonRecordsEmergencyAndHandsBackOnce() throws Exception {
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        // Turning on Driving Mode on the camera must make the S5 screen hand over to exactly one
        // car-recorder screen.
        DomorApplication.getInstance().deviceClient.request(2, "On", "Driving Mode", "General Settings");
        Intent next = startedOnce(screen, CarVRCameraActivity.class);

        CarVRCameraActivity recorder = open(CarVRCameraActivity.class, next);
        recorder.findViewById(R.id.btn_capture).performClick();
        // The recorder's button starts an emergency recording, sent as message 1078.
        waitUntil(() -> camera.isEmergencyRecording() && recorder.recordingView != null);
        assertEquals(1078, camera.lastReceived(1078).optInt("msg_id"));

        DomorApplication.getInstance().deviceClient.request(2, "Off", "Driving Mode", "General Settings");
        // Turning Driving Mode off must hand back to exactly one S5 screen. The first startedOnce
        // removed the S5 controller from opened, so index 0 is now the recorder.
        open(S5CameraActivity.class, startedOnce(recorder, S5CameraActivity.class));
    }

    /**
     * The one screen a handover starts: the finishing screen's own requests are let run out and
     * it is destroyed, as the system does, keeping the connection.
     */
    private Intent startedOnce(Activity from, Class<?> type) throws Exception {
        Intent next = waitUntil(() -> shadowOf(from).getNextStartedActivity());
        // The screen that started the next one must be finishing, and after draining it must have
        // started no second screen.
        assertTrue(from.isFinishing());
        drain();
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(from).getNextStartedActivity());
        opened.remove(0).pause().stop().destroy();
        // The connection must still be in normal status after the old screen is destroyed.
        assertTrue(DeviceUtils.isStatusNormal());
        return next;
    }

    @Test
    public void powerOffSendsPowerOffAndShowsShutDown() throws Exception {
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        screen.findViewById(R.id.image_shutdown).performClick();
        waitUntil(() -> screen.findViewById(R.id.shutdown_layout).getVisibility() == View.VISIBLE
                && !camera.isPoweredOn());
        assertEquals("PowerOff", camera.lastReceived(4096).optString("param"));
        assertEquals(screen.getString(R.string.camera_shut_down),
                ((TextView) screen.findViewById(R.id.text_shut_down)).getText().toString());
    }

    @Test
    public void captureCommandFollowsMode() throws Exception {
        final S5CameraActivity screen = open(S5CameraActivity.class, null);
        switchTo(screen, 2, "Burst");
        screen.findViewById(R.id.btn_capture).performClick();
        waitUntil(() -> camera.lastReceived(1104) != null && camera.getCaptureState() == StandInCamera.IDLE
                && screen.findViewById(R.id.btn_capture).isEnabled());
        switchTo(screen, 3, "Timelapse");
        screen.findViewById(R.id.btn_capture).performClick();
        waitUntil(() -> camera.getCaptureState() == StandInCamera.TIMELAPSE
                && screen.findViewById(R.id.btn_capture).isEnabled());
        // Volume-up must be consumed by the screen, and it stops the running time lapse.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        waitUntil(() -> camera.lastReceived(1121) != null && camera.getCaptureState() == StandInCamera.IDLE);
        // Neither the video-mode id (1072) nor the single-photo id (1088) may be sent while in
        // burst or time-lapse mode.
        assertNull(camera.lastReceived(1072));
        assertNull(camera.lastReceived(1088));
    }

    private void switchTo(final S5CameraActivity screen, int index, final String flow) throws Exception {
        final CaptureModeLayout strip = (CaptureModeLayout) screen.findViewById(R.id.panel_mode);
        // The mode child is clicked only once the strip reports no scrolling.
        waitUntil(() -> !strip.isScrolling());
        strip.getChildAt(index).performClick();
        // Waits until both the camera's flow and the screen's "flow" parameter match, so the next
        // capture runs in the new mode.
        waitUntil(() -> flow.equals(camera.getFlow()) && flow.equals(screen.params.get("flow")));
    }

    /** Starts the screen with its preview surface ready and waits for the camera's modes. */
    private <T extends BasePlayerActivity> T open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        opened.add(controller);
        // The surface is created between create() and start(), so the preview has it ready when
        // the screen starts.
        TestMedia.createSurface(controller.get());
        final T screen = controller.start().resume().visible().get();
        // The screen is ready when the first mode has a label, the camera status has arrived and
        // capture is enabled.
        waitUntil(() -> !modeText(screen, 0).isEmpty() && screen.params.get("status") != null
                && screen.findViewById(R.id.btn_capture).isEnabled());
        return screen;
    }

    private static String modeText(Activity screen, int index) {
        return ((TextView) ((ViewGroup) screen.findViewById(R.id.panel_mode)).getChildAt(index)).getText().toString();
    }

    private static int photos(File dir) {
        int n = 0;
        for (File f : dir.listFiles()) {
            // Counts .JPG files in every folder below dir at any depth.
            n += f.isDirectory() ? photos(f) : f.getName().endsWith(".JPG") ? 1 : 0;
        }
        return n;
    }
}
