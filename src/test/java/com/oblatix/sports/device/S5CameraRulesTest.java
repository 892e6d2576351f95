package com.oblatix.sports.device;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.international.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The S5 screen's reading of the camera's replies, without a camera. */
@RunWith(RobolectricTestRunner.class)
public class S5CameraRulesTest {

    @After
    public void drain() throws Exception {
        TestMedia.drain();
    }

    @Test
    public void modesFollowTheCameraOrderAndUnknownOnesAreDropped() throws Exception {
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
        screen.handleResponse(1025, new JSONObject("{\"rval\":0,\"flow\":\"Video\",\"status\":\"Idle\",\"battery\":\"50%\","
                + "\"param\":[{\"Resolution\":\"1080P SuperView\",\"Frame Rate\":\"60fps\"},{\"Field Of View\":\"Wide\"},"
                + "{\"Record Mode\":\"Video\"},{\"Video Ability\":\"3600\"},{\"Usb_Pc\":\"No\"}]}"));
        ShadowLooper.idleMainLooper();
        assertEquals("", screen.params.get("sd card"));
        assertEquals(null, screen.params.get("Frame Rate"));
        assertEquals("1080P S | W°", ((TextView) screen.findViewById(R.id.camera_param_text)).getText().toString());
        assertEquals("01:00:00 of video left", ((TextView) screen.findViewById(R.id.sdcard_status_info)).getText().toString());
    }

    private static S5CameraActivity screen(String info) throws Exception {
        S5CameraActivity screen = Robolectric.buildActivity(S5CameraActivity.class).create().get();
        screen.handleResponse(1024, new JSONObject(info));
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
