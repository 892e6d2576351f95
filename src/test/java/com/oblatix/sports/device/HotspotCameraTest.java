/*
 * Drives the hotspot camera's live screen, settings list and album against a StandInCamera serving
 * a temporary DCIM folder. openCameraScreen joins Wi-Fi, connects, and waits for the camera to
 * have received message 259 with no dialog showing. Tests then read the camera's state through
 * getSetting, isRecording, getCaptureState and lastReceived. The shared DomorApplication.settings
 * map is cleared before each test, so the settings rows are built only from what the camera
 * reports during that test. loading() treats any dialog that is still showing as work in progress.
 */
package com.oblatix.sports.device;

import static com.oblatix.sports.common.TestMedia.connectCamera;
import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.widget.SingleSettingDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** The hotspot camera's live screen and its settings, against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HotspotCameraTest {
    private static final String HOST = "127.0.10.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File media;

    @Before
    public void setUp() throws Exception {
        media = tmp.newFolder("DCIM");
        camera = startCamera(media, HOST);
        // The map is static application state; clearing it keeps keys from an earlier test out of
        // the settings rows.
        DomorApplication.settings.clear();
    }

    @After
    public void tearDown() {
        stopCamera(camera);
    }

    @Test
    public void liveScreenShowsRecordsShootsAndPicksResolution() throws Exception {
        // A 50 % battery maps to the battery_02 drawable, which is asserted below.
        camera.setBattery(50);
        final CameraActivity screen = openCameraScreen().get();
        final TextView title = (TextView) screen.findViewById(R.id.parameter_setting_title);
        // These are the camera's default video resolution and video mode (index 0).
        assertEquals("1920x1080 30P 16:9", title.getText().toString());
        assertEquals(0, ((CaptureModeLayout) screen.findViewById(R.id.panel_mode)).getSelected());
        ImageView battery = (ImageView) screen.findViewById(R.id.image_battery_icon);
        assertEquals(R.drawable.battery_02, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // video: the shutter starts, then stops a recording on the camera
        final View shutter = screen.findViewById(R.id.btn_capture);
        shutter.performClick();
        waitUntil(() -> camera.isRecording());
        shutter.performClick();
        final View modes = screen.findViewById(R.id.panel_mode);
        // Waits for the whole stop sequence: the camera idle, exactly one MP4 on its card, and the
        // shutter and mode strip back in use.
        waitUntil(() -> !camera.isRecording() && count(".MP4") == 1 && shutter.isEnabled() && modes.isShown());

        // after the stop, a mode change the camera does not answer keeps video, with the error toast
        camera.unanswered.add(2);
        screen.onModeClicked(1);
        waitUntil(() -> screen.getString(R.string.camera_setting_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((CaptureModeLayout) modes).getSelected());
        assertEquals("video", camera.getSetting("Capture_Mode"));
        camera.unanswered.remove(2);

        // the picker sets another resolution on the camera
        title.performClick();
        // The wait yields the dialog once the latest one is a SingleSettingDialog.
        final Dialog picker = waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SingleSettingDialog
                ? ShadowDialog.getLatestDialog() : null);
        ((ListView) picker.findViewById(R.id.list_setting)).performItemClick(null, 0, 1);
        // Clicking position 0 with id 1 selects 3840x2160. The wait also needs the loading dialog
        // closed, so the assertion after it reads the camera's settled value.
        waitUntil(() -> "3840x2160 30P 16:9".equals(title.getText().toString()) && !loading());
        assertEquals("3840x2160 30P 16:9", camera.getSetting("Video_Resolution"));

        // photo mode: the shutter adds a photo to the camera's card
        screen.onModeClicked(1);
        waitUntil(() -> "12M (4000x3000 4:3)".equals(title.getText().toString()));
        // Mode index 1 sets the camera's Capture_Mode to "precise", and the title switches to the
        // photo size.
        assertEquals("precise", camera.getSetting("Capture_Mode"));
        shutter.performClick();
        waitUntil(() -> count(".JPG") == 1);
    }

    @Test
    public void settingsListSwitchesPicksAndShowsCardInfoFormatAndWifiLimit() throws Exception {
        File photo = new File(media, "100OBLATIX/A0000001.JPG");
        photo.getParentFile().mkdirs();
        // A 2 << 20 = 2,097,152 byte photo, which the card status page shows as "2MB" used.
        new RandomAccessFile(photo, "rw").setLength(2 << 20);
        ActivityController<CameraActivity> screen = openCameraScreen();
        screen.get().findViewById(R.id.btn_setting).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        // The camera screen is paused and stopped before the settings screen is built, as happens
        // when one activity replaces another.
        screen.pause().stop();
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Message 260 marks the settings query; the list is read only once it has arrived and
        // loading has ended.
        waitUntil(() -> camera.lastReceived(260) != null && !loading());
        // There are 18 rows, with dividers at 6, 9 and 13; the positions used below (8, 11, 12, 14
        // to 17) refer to this order.
        assertEquals(Arrays.asList("Video resolution", "Record mode", "Photo size", "Burst rate",
                "Time-lapse interval", "Time-lapse mode", "-", "ISO", "White balance", "-", "Auto power off",
                "G-sensor", "GPS", "-", "Change Wi-Fi", "SD card status", "Format SD card", "Device info"),
                titles(list(settings)));
        assertEquals("auto", text(list(settings), 8, R.id.text_setting_info));

        // on/off switches; turning the G-sensor on asks first
        row(list(settings), 12).findViewById(R.id.btn_switch).performClick();
        waitUntil(() -> "on".equals(camera.getSetting("GPS")) && !loading());
        row(list(settings), 11).findViewById(R.id.btn_switch).performClick();
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        waitUntil(() -> "on".equals(camera.getSetting("G_Sensor")) && !loading());

        // an option page selects a new white balance
        open(settings, 8);
        waitUntil(() -> list(settings).getAdapter() != null && list(settings).getAdapter().getCount() == 5);
        // The white-balance page has 5 options, and position 1 is "daylight". After going back,
        // row 8 must show the new value.
        list(settings).performItemClick(null, 1, 2);
        waitUntil(() -> "daylight".equals(camera.getSetting("White_Balance")) && !loading());
        back(settings);
        assertEquals("daylight", text(list(settings), 8, R.id.text_setting_info));

        // SD card status and device info
        open(settings, 15);
        waitUntil(() -> list(settings).getAdapter() != null && list(settings).getAdapter().getCount() == 7);
        // 30387 MB total minus the 2 MB photo leaves 30385 MB free.
        assertEquals(Arrays.asList("30387MB", "2MB", "30385MB", "0"), infos(list(settings), 4));
        assertEquals("1", text(list(settings), 5, R.id.text_setting_info));
        back(settings);
        open(settings, 17);
        waitUntil(() -> list(settings).getAdapter() != null && list(settings).getAdapter().getCount() == 6);
        // On the device-info page, row 0 holds the serial number and row 2 the firmware version.
        assertEquals("SN2016000001", text(list(settings), 0, R.id.text_setting_info));
        assertEquals("V3.0.0", text(list(settings), 2, R.id.text_setting_info));
        back(settings);

        // Format empties the card after confirming
        list(settings).performItemClick(null, 16, 17);
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        waitUntil(() -> media.list().length == 0 && !loading());
        assertEquals(settings.getString(R.string.formating_sdcard_success), ShadowToast.getTextOfLatestToast());

        // a Wi-Fi name over 32 characters is cut, with the limit message
        list(settings).performItemClick(null, 14, 15);
        EditText ssid = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.set_wifi_ssid);
        ssid.setText("abcdefghijklmnopqrstuvwxyz0123456789");
        // The 36-character name is cut to 32 as it is typed, and the limit message is shown as a
        // toast.
        assertEquals(32, ssid.getText().length());
        assertEquals(settings.getString(R.string.wifi_ssid_title_length_limit), ShadowToast.getTextOfLatestToast());
    }

    /** The album button opens the album, which lists the card (the camera answers at once). */
    @Test
    public void albumButtonOpensTheAlbumListingTheCard() throws Exception {
        new File(media, "100OBLATIX").mkdirs();
        TestMedia.photo(new File(media, "100OBLATIX/A0000001.JPG"));
        TestMedia.photo(new File(media, "100OBLATIX/A0000002.JPG"));
        ActivityController<CameraActivity> screen = openCameraScreen();
        screen.get().findViewById(R.id.btn_album).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop();
        final CameraAlbum album = Robolectric.buildActivity(CameraAlbum.class, intent).setup().get();
        // Both photos on the card must be listed once the album has finished syncing.
        waitUntil(() -> !album.isSyncing() && album.currentFragment.getItemCount() == 2);
    }

    /** A time lapse the app starts, on five-character firmware: the camera's start notice adds no second status view. */
    @Test
    public void timeLapseShowsOneStatusViewOnFiveCharacterFirmware() throws Exception {
        camera.firmwareVersion = "V3.10";
        final CameraActivity screen = openCameraScreen().get();
        screen.onModeClicked(3);
        final CaptureModeLayout modes = (CaptureModeLayout) screen.findViewById(R.id.panel_mode);
        final View shutter = screen.findViewById(R.id.btn_capture);
        waitUntil(() -> modes.getSelected() == 3 && !loading() && shutter.isEnabled());
        shutter.performClick();
        waitUntil(() -> camera.getCaptureState() == StandInCamera.TIMELAPSE && screen.statusView != null);
        // Pumps the main looper for about 500 ms (25 × 20 ms), so that the camera's start notice,
        // which arrives after the reply, is handled before the views are counted.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            TestMedia.idle(); // the start notice follows the reply
        }
        // Exactly one working-time view exists while the time lapse runs, and none after it stops.
        assertEquals(1, S5CameraRulesTest.count(screen.getWindow().getDecorView(), R.id.text_working_time));
        shutter.performClick();
        waitUntil(() -> camera.getCaptureState() == StandInCamera.IDLE && screen.statusView == null);
        assertEquals(0, S5CameraRulesTest.count(screen.getWindow().getDecorView(), R.id.text_working_time));
    }

    /**
     * The camera does not answer the option query behind the parameter title: the cover lifts
     * again, and the album button keeps showing a thumbnail that already had the button's size.
     */
    @Test
    public void unansweredOptionQueryLiftsTheCoverAndKeepsTheThumbnail() throws Exception {
        final CameraActivity screen = openCameraScreen().get();
        final ImageView album = (ImageView) screen.findViewById(R.id.btn_album);
        new File(media, "100OBLATIX").mkdirs();
        // A 100-byte MP4 together with a THM thumbnail the exact size of the album button;
        // recording and stopping below make the button load that thumbnail.
        Files.write(new File(media, "100OBLATIX/A0000001.MP4").toPath(), new byte[100]);
        Bitmap thumb = Bitmap.createBitmap(album.getWidth(), album.getHeight(), Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(media, "100OBLATIX/A0000001.THM"))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        View shutter = screen.findViewById(R.id.btn_capture);
        shutter.performClick();
        waitUntil(() -> camera.isRecording());
        shutter.performClick();
        waitUntil(() -> !camera.isRecording() && shutter.isEnabled() && !loading());

        final View cover = screen.findViewById(R.id.cover_video_frame);
        // Message id 9 goes unanswered, so the option query behind the title never gets a reply.
        camera.unanswered.add(9);
        screen.findViewById(R.id.parameter_setting_title).performClick();
        // The cover and loading dialog must first appear and then lift by themselves without a
        // reply. The second wait fails if they stay up.
        waitUntil(() -> cover.getVisibility() == View.VISIBLE && loading());
        waitUntil(() -> cover.getVisibility() != View.VISIBLE && !loading());
        // The bitmap the album button still shows must not be recycled.
        assertFalse(((BitmapDrawable) album.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void settingRowsAreTheReportedKeysPlusActionsWithDividersCollapsed() {
        // With only these two keys reported, the rows are those keys, a divider between each
        // group, and the four fixed action rows. Dividers of groups with no reported key do not
        // appear.
        DomorApplication.settings.put("Video_Resolution", "1920x1080 30P 16:9");
        DomorApplication.settings.put("GPS", "on");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(Arrays.asList("Video resolution", "-", "GPS", "-", "Change Wi-Fi", "SD card status",
                "Format SD card", "Device info"), titles(list(settings)));
    }

    private ActivityController<CameraActivity> openCameraScreen() throws Exception {
        joinWifi("192.168.42.2");
        connectCamera();
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        // Message 259 marks the end of the screen's start-up exchange with the camera.
        waitUntil(() -> camera.lastReceived(259) != null && !loading());
        return screen;
    }

    private static boolean loading() {
        // Any dialog left showing counts, including confirmation dialogs, so tests close those
        // before waiting on this.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private int count(String ext) {
        // Counts matching names in each folder directly under DCIM, leaving out names ending
        // "_THM.MP4". Every entry there must be a folder, since dir.list() is called on each.
        int n = 0;
        for (File dir : media.listFiles()) {
            for (String name : dir.list()) {
                n += name.endsWith(ext) && !name.endsWith("_THM.MP4") ? 1 : 0;
            }
        }
        return n;
    }

    private static ListView list(SettingActivity settings) {
        return (ListView) settings.findViewById(R.id.list_setting);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Row titles, "-" for a divider. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row is a divider when its setting_item_nomal view is not visible.
            boolean divider = row(list, i).findViewById(R.id.setting_item_nomal).getVisibility() != View.VISIBLE;
            titles.add(divider ? "-" : text(list, i, R.id.text_setting_title));
        }
        return titles;
    }

    private static List<String> infos(ListView list, int rows) {
        List<String> infos = new ArrayList<String>();
        for (int i = 0; i < rows; i++) {
            infos.add(text(list, i, R.id.text_setting_info));
        }
        return infos;
    }

    private static void open(SettingActivity settings, int position) {
        // The item id is always position + 1, as in the direct clicks above. Idling the main
        // looper lets the page switch run before the list is read again.
        list(settings).performItemClick(null, position, position + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(SettingActivity settings) {
        // Going back also needs an idle, so that the list shows the outer page again.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
