/*
 * Tests the S5 settings screen in two ways. The first test runs end to end against a StandInCamera
 * on a loopback host. It starts the camera, joins the network and connects, then opens the
 * settings screen from S5CameraActivity's button and checks that a switch, an option choice, the
 * date push, a read-only row and a reset all reach the camera through its code-2 messages. The
 * second test calls S5SettingFragment.buildItems directly and checks how ability groups flatten
 * into typed rows. List rows are always found by parent and key through row(), never by a fixed
 * position, because the list changes as the camera answers.
 */
package com.oblatix.sports.device;

import static com.oblatix.sports.common.TestMedia.connectCamera;
import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.device.S5SettingFragment.SettingItem;
import com.oblatix.sports.device.data.S5SettingAbility;
import com.oblatix.sports.device.data.S5SettingAbility.ChildAbility;
import com.oblatix.sports.device.widget.OptionSelectDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The S5 camera's settings screen, against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner.class)
public class S5SettingTest {
    private static final String HOST = "127.0.10.2";
    private StandInCamera camera;

    @After
    public void tearDown() {
        // camera is still null if startCamera threw, or in the test that never starts one, so
        // stopping it is guarded.
        if (camera != null) {
            stopCamera(camera);
        }
    }

    @Test
    public void listsGroupsAndChangesSettingsOnTheCamera() throws Exception {
        // Order matters here: the camera must be listening before joinWifi and connectCamera,
        // which connect to it.
        camera = startCamera(java.nio.file.Files.createTempDirectory("s5media").toFile(), HOST);
        joinWifi("10.15.12.2");
        connectCamera();

        // the S5 screen's settings button opens the settings screen
        ActivityController<S5CameraActivity> screen = Robolectric.buildActivity(S5CameraActivity.class).setup();
        final S5CameraActivity s5 = screen.get();
        s5.findViewById(R.id.btn_setting).performClick();
        // The lambda returns null both when nothing has been started and when the started intent
        // is for some other activity, which is consumed and skipped. So waitUntil keeps polling
        // until the settings intent appears.
        Intent intent = waitUntil(() -> {
            Intent next = shadowOf(s5).getNextStartedActivity();
            return next == null || next.getComponent().getClassName().equals(S5SettingActivity.class.getName()) ? next : null;
        });
        // The S5 screen is paused and stopped before the settings activity is set up, the same
        // lifecycle order as when one activity covers another.
        screen.pause().stop();
        S5SettingActivity settings = Robolectric.buildActivity(S5SettingActivity.class, intent).setup().get();
        final ListView list = (ListView) settings.findViewById(R.id.list_setting);
        // The adapter is set only after the settings arrive from the camera, so nothing can be
        // looked up before this wait ends.
        waitUntil(() -> list.getAdapter() != null);
        // These labels come from the row views, not from the keys. The group "Video Settings"
        // reads "Video settings", and its Resolution row reads "Video resolution".
        assertEquals("Video settings", label(list, row(list, "Setup", "Video Settings")));
        assertEquals("Video resolution", label(list, row(list, "Video Settings", "Resolution")));

        // a switch toggles on the camera
        int protune = row(list, "Video Settings", "Protune");
        // getView with a null convertView builds a new row view, and clicking its switch sends the
        // toggle to the camera.
        list.getAdapter().getView(protune, null, list).findViewById(R.id.btn_switch).performClick();
        // The row is looked up again on every poll, because its position can change when the list
        // is rebuilt after the camera answers.
        waitUntil(() -> "On".equals(item(list, row(list, "Video Settings", "Protune")).value));
        assertEquals("On", camera.getSetting("Video Settings/Protune"));

        // a choice from an option list
        list.performItemClick(null, row(list, "Video Settings", "Resolution"), 0);
        OptionSelectDialog options = (OptionSelectDialog) ShadowDialog.getLatestDialog();
        ((ListView) options.findViewById(R.id.list_setting_value)).performItemClick(null, 0, 0);
        waitUntil(() -> "4K".equals(item(list, row(list, "Video Settings", "Resolution")).value));
        assertEquals("4K", camera.getSetting("Video Settings/Resolution"));

        // Set Date And Time sends the phone's clock
        list.performItemClick(null, row(list, "General Settings", "Set Date And Time"), 0);
        // lastReceived(2) is the latest code-2 message the camera received. Its "type" names the
        // setting and its "param" carries the value.
        waitUntil(() -> camera.lastReceived(2).optString("type").equals("Set Date And Time"));
        // The clock is sent as yyyy-MM-dd HH:mm:ss in the default locale, so up to 999 ms is lost.
        // It is checked within 3 s against both the phone's clock and the camera's clock.
        long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .parse(camera.lastReceived(2).getString("param")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 3000);
        assertTrue(Math.abs(camera.getClock() - sent) < 3000);

        // a read-only option cannot be changed
        JSONObject lastSet = camera.lastReceived(2);
        list.performItemClick(null, row(list, "General Settings", "Firmware Version"), 0);
        Thread.sleep(500);
        assertSame(lastSet, camera.lastReceived(2));

        // a reset, once confirmed, sends "Yes" and the camera returns to its defaults
        list.performItemClick(null, row(list, "General Settings", "Camera Reset"), 0);
        // The view with id 1 in the confirmation dialog is clicked as the confirm action.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // Protune returning to "Off" shows that the reset has been applied. After that, the param
        // "Yes" and the default Resolution of 1080P are checked.
        waitUntil(() -> "Off".equals(camera.getSetting("Video Settings/Protune")));
        assertEquals("Yes", camera.lastReceived(2).getString("param"));
        assertEquals("1080P", camera.getSetting("Video Settings/Resolution"));
    }

    @Test
    public void groupsFlattenIntoTitleAndTypedRows() {
        S5SettingAbility group = new S5SettingAbility("Video Settings");
        group.param = "Video Settings";
        // There is one child of each type: ListChild, Switch, SwitchCheck, a settable Value, a
        // read-only Value with a null value, and a read-only Title.
        group.options = new ChildAbility[] {child("Resolution", "settable", "ListChild", "4K", "4K", "1080P"),
                child("Protune", "settable", "Switch", "On"), child("Reset Protune", "settable", "SwitchCheck", "N/A"),
                child("Name", "settable", "Value", "cam"), child("Firmware Version", "readonly", "Value", null),
                child("Section", "readonly", "Title", "")};
        ArrayList<SettingItem> rows = new ArrayList<SettingItem>();
        S5SettingFragment.buildItems(group, rows);
        // A group with no options still adds its own title row.
        S5SettingFragment.buildItems(new S5SettingAbility("Live Settings"), rows);

        // Worked count: one "Video Settings" title, five children (the Title-typed child adds no
        // row), and the empty "Live Settings" title, which makes 7.
        assertEquals(7, rows.size());
        assertEquals(0, rows.get(0).kind);
        assertEquals("Video Settings", rows.get(0).key);
        // Group title rows hang under "Setup", the parent key the end-to-end test uses to find
        // "Video Settings".
        assertEquals("Setup", rows.get(0).parentKey);
        // A ListChild and a settable Value share view type 1, while the read-only Value gets type
        // 4.
        int[] viewTypes = {0, 1, 2, 3, 1, 4, 0};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(viewTypes[i], rows.get(i).viewType);
        }
        SettingItem resolution = rows.get(1);
        assertEquals("Video Settings", resolution.parentKey);
        assertTrue(resolution.expandable && resolution.settable);
        assertEquals(Arrays.asList("4K", "1080P"), resolution.childOptions);
        // The SwitchCheck value "N/A" becomes "" on its row, and the read-only child's null value
        // becomes "" as well.
        assertEquals("", rows.get(3).value);
        assertEquals("", rows.get(5).value);
        assertFalse(rows.get(5).settable);
    }

    /**
     * When no choices are given, the varargs parameter is an empty array, never null.
     */
    private static ChildAbility child(String name, String permission, String type, String value, String... choices) {
        ChildAbility child = new ChildAbility();
        child.name = name;
        child.permission = permission;
        child.type = type;
        child.value = value;
        child.choices = choices;
        return child;
    }

    private static SettingItem item(ListView list, int position) {
        return (SettingItem) list.getAdapter().getItem(position);
    }

    /**
     * Scans every row and throws an AssertionError naming parent/key when nothing matches, so a
     * missing row fails with a readable message.
     */
    private static int row(ListView list, String parent, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (parent.equals(item(list, i).parentKey) && key.equals(item(list, i).key)) {
                return i;
            }
        }
        throw new AssertionError(parent + "/" + key);
    }

    /**
     * Builds a new row view for the position and reads the text of its key label.
     */
    private static String label(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_setting_key))
                .getText().toString();
    }
}
