/*
 * Drives the firmware upgrade end to end under Robolectric. A FirmwareServer serves firmware files
 * written into a temporary folder, and the check page compares them with the camera's reported
 * version. DeviceFirmWareService downloads the chosen file into FileRepository's firmware folder,
 * and the upload page sends it to a StandInCamera. Each test starts with a new
 * FirmwareUpgradeManager singleton that reaches the server through the firmware.server system
 * property, with upgradeStatus reset and the camera parsed as an S5 on V1.0. Downloads and camera
 * replies finish asynchronously, so tests poll shared static state with waitUntil and then idle
 * the main looper before asserting on views.
 */
package com.oblatix.sports.device.upgrade;

import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.MD5;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.CameraActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.device.widget.CheckFirmWareUpgradeDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.standin.StandInCamera;
import com.oblatix.sports.standin.firmware.FirmwareServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The upgrade page against the firmware server's stand-in, and the upload to the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * Holds the server root ("server") and, in the camera tests, the "media" folder; JUnit deletes
     * it after every test, so no firmware file outlives its test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Serves whatever the test writes under tmp/server: an S5_<version>.bin file and, optionally,
     * a .txt file with the same base name whose text the page shows as the new functions.
     */
    private FirmwareServer server;
    /** The firmware.server that the pom gives every test (a closed loopback port). */
    private String pomServer;
    /**
     * The singleton rebuilt in setUp; tests read its upgrade info and its downloadTask through it.
     */
    private FirmwareUpgradeManager manager;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new FirmwareServer(tmp.newFolder("server"), 0);
        // setProperty returns the previous value, which is kept so tearDown can put it back; it is
        // set before the singleton is rebuilt below.
        pomServer = System.setProperty("firmware.server", server.baseUrl());
        // Clearing the static field means the next getInstance does not hand back the manager of
        // an earlier test, along with its saved upgrade info and download task.
        ReflectionHelpers.setStaticField(FirmwareUpgradeManager.class, "instance", null);
        manager = FirmwareUpgradeManager.getInstance(app);
        // upgradeStatus is static and is what waitForStatus polls; resetting it stops a leftover
        // value from an earlier test from satisfying a wait at once.
        FirmwareUpgradeManager.upgradeStatus = -1;
        // Reloaded per test because the tests below read its static firmwareDir and firmwarePath
        // and write files under them.
        FileRepository.reload();
        // what the camera reported of itself (S5 reply 1539)
        manager.parseDeviceVersionJson("{\"Camera Type\":\"S5\",\"FW Ver\":\"V1.0\",\"HW Ver\":\"H1.0\"}");
    }

    @After
    public void tearDown() {
        // Restores the value from before setUp so later test classes see the property they started
        // with.
        System.setProperty("firmware.server", pomServer);
        server.stop();
    }

    /**
     * The server offers V2.0 against the camera's V1.0, so the page reaches status 3 and fills in
     * version, size and notes; the Download button then starts the service, and status 7 means the
     * file is saved and its MD5 matches.
     */
    @Test
    public void pageShowsNewerFirmwareAndDownloadsIt() throws Exception {
        // 300 KiB, that is 307200 bytes; this length is what both the size text and the final
        // progress are checked against.
        byte[] firmware = firmware(new File(tmp.getRoot(), "server/S5_V2.0.bin"));
        Files.write(new File(tmp.getRoot(), "server/S5_V2.0.txt").toPath(), "Faster Wi-Fi".getBytes());
        joinWifi("192.168.1.7");
        final Activity page = Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class).setup().get();
        waitForStatus(3);
        assertEquals("V2.0", text(page, R.id.upgrade_version_text));
        // The expected text is built with the same Formatter call rather than written out, because
        // its wording depends on locale and units.
        assertEquals(Formatter.formatFileSize(page, firmware.length), text(page, R.id.upgrade_file_size_text));
        assertEquals("Faster Wi-Fi", text(page, R.id.upgrade_new_function_desc));

        page.findViewById(R.id.btn_finish).performClick();
        // Robolectric only records the start request, so the service is built and started by hand
        // with that intent.
        Intent download = shadowOf(page).getNextStartedService();
        Robolectric.buildService(DeviceFirmWareService.class, download).create().startCommand(0, 1);
        waitForStatus(7);
        assertEquals(View.VISIBLE, page.findViewById(R.id.upgrade_download_finish).getVisibility());
        // The bar ends at the byte count, 307200, so its progress is measured in bytes, not
        // percent.
        assertEquals(firmware.length, ((ProgressBar) page.findViewById(R.id.progressbar)).getProgress());
        File file = new File(FileRepository.firmwarePath);
        assertEquals(new File(FileRepository.firmwareDir), file.getParentFile());
        // The saved file must hash to the md5 that the manager took from the server's upgrade
        // info.
        assertEquals(manager.getUpgradeInfo().md5, MD5.getFileMd5(file));
    }

    /**
     * User holds the download thread at its first progress event, so the cancel lands
     * mid-download. The test then checks that the service stopped itself, the button is back to
     * Download, the bar is hidden and the partial file is gone. A second download then runs to the
     * end and must match the served file.
     */
    @Test
    public void cancelledDownloadReturnsToDownloadButton() throws Exception {
        File served = new File(tmp.getRoot(), "server/S5_V2.0.bin");
        // 3 MiB (3145728 bytes), so there is a progress event with progress above zero well before
        // the download ends.
        firmware(served, 3 * 1024 * 1024);
        joinWifi("192.168.1.7");
        Activity page = Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class).setup().get();
        waitForStatus(3);
        // the user cancels while the page shows the first MiB: the download waits for it there
        User user = new User();
        // With this EventBus, onEvent runs on the thread that posts, here the download thread, so
        // the await in User blocks the download itself.
        EventBus.getDefault().register(user);
        DeviceFirmWareService first = download(page);
        // The 20-second bound makes a download that never reports progress fail the test instead
        // of hanging it.
        assertTrue(user.atFirstMiB.await(20, TimeUnit.SECONDS));
        // Runs the UI work that the progress event posted, so the page is in its downloading state
        // before cancel is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.text_cancel).performClick();
        // Clicks the view with id 1 in the dialog that cancel opened; the download thread is still
        // held at this point.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // Lets the held download thread continue from its first-MiB event, now after the cancel.
        user.cancelled.countDown();
        // Unregistered here so the second download below is never held.
        EventBus.getDefault().unregister(user);
        // Polls until the download task has finished, then idles the looper so the page applies
        // the cancelled state.
        waitUntil(() -> manager.downloadTask.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(first).isStoppedBySelf());
        assertTrue(page.findViewById(R.id.btn_finish).isShown());
        assertEquals(page.getString(R.string.download_firmware_upgrade), text(page, R.id.btn_finish));
        assertFalse(page.findViewById(R.id.progressbar).isShown());
        File file = new File(FileRepository.firmwarePath);
        // The file at firmwarePath is the partial download; after a cancel it must not exist.
        assertFalse(file.exists());

        DeviceFirmWareService second = download(page);
        waitUntil(() -> manager.downloadTask.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(second).isStoppedBySelf());
        // Checked against the server's own MD5 of the served file, so a restart that kept bytes
        // from the first attempt would fail here.
        assertEquals(FirmwareServer.md5(served), MD5.getFileMd5(file));
    }

    /** Holds the download thread at its first MiB until the user has cancelled. */
    public static class User {
        /**
         * Counted down on the first progress event; the main thread waits on it before cancelling.
         */
        final CountDownLatch atFirstMiB = new CountDownLatch(1);
        /**
         * Counted down by the test after the cancel click; until then the download thread waits on
         * it for up to 20 seconds, and on timeout it goes on anyway.
         */
        final CountDownLatch cancelled = new CountDownLatch(1);

        /**
         * Only the first event with result 5 and progress above zero blocks; once atFirstMiB is at
         * zero its count check lets every later event pass at once.
         */
        public void onEvent(DownLoadFirmWareEvent event) throws InterruptedException {
            if (event.result == 5 && event.progress > 0 && atFirstMiB.getCount() > 0) {
                atFirstMiB.countDown();
                cancelled.await(20, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The server offers only V1.0, the same as the camera's reported version, so the page settles
     * at status 2 with the up-to-date text.
     */
    @Test
    public void pageSaysUpToDateWhenNothingIsNewer() throws Exception {
        firmware(new File(tmp.getRoot(), "server/S5_V1.0.bin"));
        Activity page = Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class).setup().get();
        waitForStatus(2);
        assertEquals(page.getString(R.string.no_have_firmware_upgrade), text(page, R.id.upgrade_loading_info));
    }

    /** Hotspot camera: "Upgrade now" on the live screen; the page reads space and battery, then uploads. */
    @Test
    public void hotspotUpgradeReadsCardAndBatteryThenOpensUpload() throws Exception {
        StandInCamera camera = startCamera(tmp.newFolder("media"), "127.0.14.1");
        try {
            // The firmware is already in firmwareDir and info.md5 is computed from it, so the page
            // has a valid local file and can go straight to the upload.
            File file = new File(FileRepository.firmwareDir, "S5_V3.1.0.bin");
            firmware(file);
            CameraUpgradeInfo info = new CameraUpgradeInfo();
            info.url = server.baseUrl() + "files/S5_V3.1.0.bin";
            info.version = "V3.1.0";
            info.cameraType = "S5";
            info.md5 = MD5.getFileMd5(file);
            manager.saveUpgradeInfo(info);

            joinWifi("192.168.42.2");
            final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            home.findViewById(R.id.image_connect_camera).performClick();
            // waitUntil returns the lambda's value once it is non-null, here the intent that the
            // connect button started.
            Intent next = waitUntil(() -> shadowOf(home).getNextStartedActivity());
            ActivityController<CameraActivity> live = Robolectric.buildActivity(CameraActivity.class, next).setup();
            // Once the live screen has sent request 259, the latest dialog is the upgrade prompt
            // clicked next.
            waitUntil(() -> camera.lastReceived(259) != null);
            ShadowDialog.getLatestDialog().findViewById(1).performClick();
            Intent check = shadowOf(live.get()).getNextStartedActivity();
            assertTrue(check.getBooleanExtra("is_auto_upload", false));
            // The live screen is paused and stopped before sent is taken, so the two requests
            // counted next come after it has left the foreground.
            live.pause().stop();
            final int sent = camera.getReceived().size();
            // Only created, not started, so the requests it sends from creation can be checked
            // before it resumes.
            final ActivityController<DeviceFirmWareCheckDownLoadActivity> page =
                    Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class, check).create();
            // the camera answers space (5), then battery (13), before the page resumes
            waitUntil(() -> camera.getReceived().size() == sent + 2);
            assertEquals("free", camera.getReceived().get(sent).optString("type"));
            assertEquals(13, camera.getReceived().get(sent + 1).optInt("msg_id"));
            // After it resumes, the page opens the upload screen without a click, because it was
            // started with is_auto_upload set.
            page.start().resume().visible();
            Intent upload = waitUntil(() -> shadowOf(page.get()).getNextStartedActivity());
            assertEquals(DeviceFirmWareUpLoadActivity.class.getName(), upload.getComponent().getClassName());
        } finally {
            stopCamera(camera);
        }
    }

    /**
     * A V2.0 file is placed where a download leaves it, and its info and upgrade flag are saved.
     * The dialog's button, the check page and the upload page then run in turn, until the camera
     * holds identical bytes and has been sent the md5 with request 1538.
     */
    @Test
    public void uploadSendsFileToCameraWhichChecksIt() throws Exception {
        StandInCamera camera = startCamera(tmp.newFolder("media"), "127.0.0.1");
        try {
            // a downloaded V2.0, as the download leaves it
            File file = new File(FileRepository.firmwareDir, "S5_V2.0.bin");
            byte[] firmware = firmware(file);
            CameraUpgradeInfo info = new CameraUpgradeInfo();
            info.id = "1";
            info.url = server.baseUrl() + "files/S5_V2.0.bin";
            info.version = "V2.0";
            info.cameraType = "S5";
            info.md5 = MD5.getFileMd5(file);
            // fileSize matches the bytes written, 307200 for the default firmware size.
            info.fileSize = firmware.length;
            manager.saveUpgradeInfo(info);
            // Set here and checked as false at the end, so a finished upload must clear it.
            manager.setUpgradeFlag(true);
            // Makes isCheckDue false for today, as FirmwareUpgradeManagerTest shows, so the saved
            // info is what the dialog works from.
            manager.markCheckedToday(app);

            // connect consumes the live-screen intent, so the getNextStartedActivity below returns
            // the one the dialog's button starts.
            final MainActivity home = connect("10.15.12.2");
            final CheckFirmWareUpgradeDialog dialog = CheckFirmWareUpgradeDialog.show2(home);
            // The button appears once the dialog's view is ready; waitUntil returns it when it is
            // visible and not before.
            waitUntil(() -> {
                View button = dialog.getView() == null ? null : dialog.getView().findViewById(R.id.single_btn);
                return button != null && button.getVisibility() == View.VISIBLE ? button : null;
            }).performClick();
            Intent check = shadowOf(home).getNextStartedActivity();
            Activity checkPage = Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class, check).setup().get();
            Intent upload = shadowOf(checkPage).getNextStartedActivity();
            final Activity uploadPage = Robolectric.buildActivity(DeviceFirmWareUpLoadActivity.class, upload).setup().get();
            // upload_layout going GONE is taken as the end of the upload.
            waitUntil(() -> uploadPage.findViewById(R.id.upload_layout).getVisibility() == View.GONE);
            assertArrayEquals(firmware, Files.readAllBytes(camera.getLastUpload().toPath()));
            assertEquals(info.md5, camera.lastReceived(1538).optString("param"));
            assertFalse(manager.getUpgradeFlag());
        } finally {
            stopCamera(camera);
        }
    }

    /**
     * Default size 300 * 1024 = 307200 bytes.
     */
    private static byte[] firmware(File file) throws Exception {
        return firmware(file, 300 * 1024);
    }

    /**
     * The fixed seed 7 gives the same bytes for the same size on every call, so sizes and MD5s
     * repeat between runs. mkdirs creates server/ or firmwareDir when missing, and Files.write
     * overwrites any earlier file.
     */
    private static byte[] firmware(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(7).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The page's Download button, and the service started as the page asks. */
    private static DeviceFirmWareService download(Activity page) {
        page.findViewById(R.id.btn_finish).performClick();
        Intent intent = shadowOf(page).getNextStartedService();
        // Returns the started service so callers can check that it stopped itself.
        return Robolectric.buildService(DeviceFirmWareService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Polls the static status, then idles the main looper so the view updates that were posted
     * when the status changed have run before the caller asserts.
     */
    private static void waitForStatus(final int status) throws Exception {
        waitUntil(() -> FirmwareUpgradeManager.upgradeStatus == status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's connect button with the phone on the camera's Wi-Fi at phoneIp. */
    private MainActivity connect(String phoneIp) throws Exception {
        joinWifi(phoneIp);
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.image_connect_camera).performClick();
        // getNextStartedActivity removes the intent it returns, so it is used up here.
        waitUntil(() -> shadowOf(home).getNextStartedActivity());
        return home;
    }
}
