/*
 * Drives S5CameraActivity and CarVRCameraActivity without a camera by passing JSON replies
 * straight to handleResponse, onNotifyReceived and onSdcardParam, then idling the main looper so
 * the posted UI work runs before the views are read. Most S5 tests go through screen(), which
 * sends the 1024 mode reply first, so each later status reply meets a filled mode strip. The last
 * two tests build CaptureFlowAnimationLayout and CaptureModeLayout on their own, inside a bare
 * Activity. TestMedia.drain runs after every test, because JUnit runs @After methods even when a
 * test fails.
 */
package com.oblatix.sports.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.device.carvr.CarVRCameraActivity;
import com.oblatix.sports.device.widget.CaptureFlowAnimationLayout;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.international.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The S5 and car-recorder screens' reading of the camera's replies, and their widgets, without a camera. */
@RunWith(RobolectricTestRunner.class)
public class S5CameraRulesTest {

    @After
    public void drain() throws Exception {
        TestMedia.drain();
    }

    @Test
    public void modesFollowTheCameraOrderAndUnknownOnesAreDropped() throws Exception {
        // Of the four options, "Live" is dropped and the rest keep the camera's order, with
        // "Timelapse" shown as "Time-lapse". The strip still has a fourth label, which stays
        // blank, so the number of slots does not follow the number of known modes.
        S5CameraActivity screen = screen("{\"rval\":0,\"options\":[\"Burst\",\"Live\",\"Video\",\"Timelapse\"],\"current\":\"Burst\"}");
        ViewGroup strip = (ViewGroup) screen.findViewById(R.id.panel_mode);
        assertEquals("Burst", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Video", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Time-lapse", ((TextView) strip.getChildAt(2)).getText().toString());
        assertEquals("", ((TextView) strip.getChildAt(3)).getText().toString());
    }

    @Test
    public void statusTakesTheFirstKeyOfEachParamAndBlankForMissingFields() throws Exception {
        S5CameraActivity screen = screen("{\"rval\":0,\"options\":[\"Video\",\"Single\"],\"current\":\"Video\"}");
        // The first param object has two keys, and only the first one is taken. So "Frame Rate" is
        // never stored and reads as null, while "sd card", which the reply lacks, reads as ""
        // instead.
        screen.handleResponse(1025, new JSONObject("{\"rval\":0,\"flow\":\"Video\",\"status\":\"Idle\",\"battery\":\"50%\","
                + "\"param\":[{\"Resolution\":\"1080P SuperView\",\"Frame Rate\":\"60fps\"},{\"Field Of View\":\"Wide\"},"
                + "{\"Record Mode\":\"Video\"},{\"Video Ability\":\"3600\"},{\"Usb_Pc\":\"No\"}]}"));
        ShadowLooper.idleMainLooper();
        assertEquals("", screen.params.get("sd card"));
        assertEquals(null, screen.params.get("Frame Rate"));
        // Worked example: Resolution "1080P SuperView" shows as "1080P S" and Field Of View "Wide"
        // as "W°", joined by " | ". The frame rate is missing because it was never stored.
        assertEquals("1080P S | W°", ((TextView) screen.findViewById(R.id.camera_param_text)).getText().toString());
        // The "Video Ability" value 3600 is shown as a duration: 3600 seconds is 01:00:00.
        assertEquals("01:00:00 of video left", ((TextView) screen.findViewById(R.id.sdcard_status_info)).getText().toString());
    }

    /** The 1120 reply and the camera's start notice: one overlay, ticking with no Interval reported, gone at the stop. */
    @Test
    public void timelapseStartedByReplyAndNoticeShowsOneOverlay() throws Exception {
        S5CameraActivity screen = screen("{\"rval\":0,\"options\":[\"Video\",\"Timelapse\"],\"current\":\"Timelapse\"}");
        screen.handleResponse(1025, new JSONObject("{\"rval\":0,\"flow\":\"Timelapse\",\"status\":\"Idle\","
                + "\"param\":[{\"Timelapse Mode\":\"Photo\"}]}"));
        // The 1120 reply and the Notify_Timelapse_Start notice both report the start. The count
        // below checks that the two together add only one overlay.
        screen.handleResponse(1120, new JSONObject("{\"rval\":0}"));
        screen.onNotifyReceived(new JSONObject("{\"type\":\"Notify_Timelapse_Start\",\"param\":\"Photo\"}"));
        // Idling for one second lets the overlay's timer tick, so the working-time text is filled
        // even though the status reply carried no Interval.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The count walks the whole decor view, so a second overlay added anywhere in the window
        // would make it 2.
        assertEquals(1, count(screen.getWindow().getDecorView(), R.id.text_working_time));
        assertFalse(((TextView) screen.statusOverlay.findViewById(R.id.text_working_time)).getText().toString().isEmpty());
        // After the 1121 reply the overlay must leave the view tree, not only be hidden, because
        // count finds views whether they are visible or not.
        screen.handleResponse(1121, new JSONObject("{\"rval\":0,\"param\":\"\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(screen.getWindow().getDecorView(), R.id.text_working_time));
    }

    /** An SD card notice before the camera's modes arrive leaves the empty strip alone, on either screen. */
    @Test
    public void sdCardNoticeBeforeTheModesIsTaken() throws Exception {
        // Both screens are only created and never get a 1024 reply, so their mode strips are empty
        // when the SD card notice comes in. The notice must not fill the first label.
        S5CameraActivity screen = Robolectric.buildActivity(S5CameraActivity.class).create().get();
        screen.onSdcardParam("insert");
        CarVRCameraActivity recorder = Robolectric.buildActivity(CarVRCameraActivity.class).create().get();
        recorder.onSdcardParam("insert");
        ShadowLooper.idleMainLooper();
        assertEquals("", ((TextView) ((ViewGroup) screen.findViewById(R.id.panel_mode)).getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) ((ViewGroup) recorder.findViewById(R.id.panel_mode)).getChildAt(0)).getText().toString());
    }

    /** A car-recorder status without USB, field of view, record mode and recording time entries. */
    @Test
    public void carRecorderStatusWithoutOptionalEntriesIsShown() throws Exception {
        CarVRCameraActivity screen = Robolectric.buildActivity(CarVRCameraActivity.class).create().get();
        // screen() builds only S5CameraActivity, so the recorder is sent its own 1024 reply before
        // the status.
        screen.handleResponse(1024, new JSONObject("{\"rval\":0,\"options\":[\"Video\"],\"current\":\"Video\"}"));
        ShadowLooper.idleMainLooper();
        screen.handleResponse(1025, new JSONObject("{\"rval\":0,\"flow\":\"Video\",\"status\":\"Recording\","
                + "\"battery\":\"50%\",\"param\":[{\"Resolution\":\"1080P\"},{\"Frame Rate\":\"30fps\"},"
                + "{\"Emergency Record\":\"Yes\"}]}"));
        ShadowLooper.idleMainLooper();
        // With no Field Of View entry, the third part is just "°". "Emergency Record" adds nothing
        // to the text, and the missing USB and record mode entries do not stop it from being
        // shown.
        assertEquals("1080P | 30fps | °", ((TextView) screen.findViewById(R.id.camera_param_text)).getText().toString());
        // The "Recording" status must leave recordingView set, even though the reply has no
        // recording-time entry.
        assertNotNull(screen.recordingView);
    }

    /** The capture overlay shown while the highlight fades out stays shown. */
    @Test
    public void overlayShownDuringTheHighlightFadeStays() {
        CaptureFlowAnimationLayout overlay = new CaptureFlowAnimationLayout(
                Robolectric.buildActivity(Activity.class).setup().get());
        // showMessage is called while the highlight fade started by showHighlightSuccess is still
        // running. Two seconds of idling lets that fade end, and the overlay must still be visible
        // afterwards.
        overlay.showHighlightSuccess();
        overlay.showMessage(R.string.camera_playback_mode_tip);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    /** A mode strip placed below its parent's top lays its labels out from its own top. */
    @Test
    public void modeStripBelowItsParentsTopKeepsItsLabelsInside() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        CaptureModeLayout strip = new CaptureModeLayout(host, null);
        // The strip is 40 pixels high and set 100 pixels below the parent's top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 40);
        params.topMargin = 100;
        parent.addView(strip, params);
        host.setContentView(parent);
        ShadowLooper.idleMainLooper();
        assertEquals(100, strip.getTop());
        // A child's getTop is relative to its parent, so the first label must sit at 0 inside the
        // strip. A value of 100 would mean the strip's own offset had been applied to its labels.
        assertEquals(0, strip.getChildAt(0).getTop());
    }

    /**
     * Counts the views with the given id, depth first, including the root itself. The instanceof
     * check sits in the loop condition, so a leaf view skips the loop and adds only its own match.
     */
    static int count(View view, int id) {
        int n = view.getId() == id ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), id);
        }
        return n;
    }

    /**
     * The activity is only created, not started or resumed. The main looper is idled after the
     * 1024 reply, so the mode strip is filled before the caller sends anything else.
     */
    private static S5CameraActivity screen(String info) throws Exception {
        S5CameraActivity screen = Robolectric.buildActivity(S5CameraActivity.class).create().get();
        screen.handleResponse(1024, new JSONObject(info));
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
