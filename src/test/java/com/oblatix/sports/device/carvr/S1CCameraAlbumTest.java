/*
 * Tests S1CCameraAlbum, the car recorder's album. The first test runs end to end against a
 * StandInCamera serving a temporary DCIM folder. It goes from the S5 live screen, into driving
 * mode and CarVRCameraActivity, then into the album, where it downloads and deletes files and gets
 * a refused delete. The other tests replace the application's shared deviceClient with a
 * DeviceSession that answers listing requests from a map, then read the parsed folders and files
 * back from the FileRepository singleton. Both the client and the repository are shared between
 * tests, so tearDown always disconnects the client.
 */
package com.oblatix.sports.device.carvr;

import static com.oblatix.sports.common.TestMedia.connectCamera;
import static com.oblatix.sports.common.TestMedia.idle;
import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceSession;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.data.FolderItem;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;
import com.oblatix.sports.widget.LockViewPager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The car recorder's album: its record and emergency tabs over the camera's DVREC and EMREC folders. */
@RunWith(RobolectricTestRunner.class)
public class S1CCameraAlbumTest {
    private static final String HOST = "127.0.7.1";
    /**
     * Each test gets its own DCIM folder from this rule, and it is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private ActivityController<S5CameraActivity> live;
    private ActivityController<CarVRCameraActivity> recorder;

    @After
    public void tearDown() throws Exception {
        // Only the first test sets recorder, and it sets it after live, so a non-null recorder
        // means both activities need tearing down.
        if (recorder != null) {
            live.pause().stop().destroy();
            recorder.destroy();
            TestMedia.drain();
        }
        // This runs after every test, including those where sync() swapped in the map-answering
        // session.
        DomorApplication.getInstance().deviceClient.disconnect();
        if (camera != null) {
            stopCamera(camera);
        }
    }

    @Test
    public void tabsListTheirFoldersAndOneFileIsDownloadedAndDeleted() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        // The write helper also sets each file's last-modified time from the given time string.
        write(dcim, "100DVREC/AAAA0001.MP4", "first recording", "2026-12-01 10:00:00");
        write(dcim, "100DVREC/AAAA0002.MP4", "second recording", "2026-12-01 11:00:00");
        write(dcim, "100EMREC/EMER0001.MP4", "emergency", "2026-12-01 12:00:00");
        camera = startCamera(dcim, HOST);
        // TestMedia.Store is registered as the content provider for the "media" authority.
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        joinWifi("10.15.12.2");
        connectCamera();
        live = Robolectric.buildActivity(S5CameraActivity.class).create();
        // The surface is created while the screen is only created, before start and resume.
        TestMedia.createSurface(live.get());
        live.start().resume().visible();
        // The live screen is ready once it has a status and its capture button is enabled. Only
        // then is driving mode switched on.
        waitUntil(() -> live.get().params.get("status") != null && live.get().findViewById(R.id.btn_capture).isEnabled());
        // the driver turns the camera's driving mode on: it records into 100DVREC, the app opens the car recorder
        DomorApplication.getInstance().deviceClient.request(2, "On", "Driving Mode", "General Settings");
        // The first activity started by the live screen is taken as the car recorder's intent.
        Intent next = waitUntil(() -> shadowOf(live.get()).getNextStartedActivity());
        recorder = Robolectric.buildActivity(CarVRCameraActivity.class, next).create();
        TestMedia.createSurface(recorder.get());
        recorder.start().resume().visible();
        // The recorder is treated as ready once it holds an "sd card" param.
        waitUntil(() -> recorder.get().params.get("sd card") != null);

        // the album button stops the recording (a third file in 100DVREC) and opens the album
        recorder.get().findViewById(R.id.btn_album).performClick();
        Intent open = waitUntil(() -> shadowOf(recorder.get()).getNextStartedActivity());
        // The recording has already stopped by the time the album intent appears.
        assertFalse(camera.isRecording());
        recorder.pause().stop();
        // The album is only created here. Start and resume wait until the sync is over, so the
        // tabs are laid out with every file.
        ActivityController<S1CCameraAlbum> opened = Robolectric.buildActivity(S1CCameraAlbum.class, open).create();
        final S1CCameraAlbum album = opened.get();
        // the camera has answered the whole sync before the tabs are laid out
        waitUntil(() -> !album.isSyncing());
        opened.start().resume().visible();
        idle();
        // The record tab holds 3 files: the two written above plus the one recorded during the
        // test. The emergency tab holds the single EMREC file.
        assertEquals(3, album.currentFragment.getItemCount());
        LockViewPager tabs = (LockViewPager) album.findViewById(R.id.local_album_viewpager);
        tabs.setCurrentItem(1);
        idle();
        assertEquals(1, album.currentFragment.getItemCount());
        tabs.setCurrentItem(0);
        idle();

        // the older recording opens in the pager and downloads
        android.widget.GridView grid = (android.widget.GridView) album.currentFragment.getView().findViewById(R.id.grid_album);
        ListAdapter cells = grid.getAdapter();
        int p = 0;
        // The grid mixes GridItem cells with other entries, which are skipped. Names are matched
        // without their extension.
        while (!(cells.getItem(p) instanceof GridItem) || !((GridItem) cells.getItem(p)).name.equals("AAAA0001")) {
            p++;
        }
        grid.performItemClick(null, p, cells.getItemId(p));
        idle();
        assertTrue(album.currentFragment instanceof S1CPhotoViewFragment);
        // an earlier download of it, cut short, left part of the file
        final File local = new File(FileRepository.downloadDir, "AAAA0001.MP4");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "first".getBytes());
        album.findViewById(R.id.btn_bottom_left).performClick();
        waitUntil(() -> local.length() == "first recording".length());
        assertArrayEquals("first recording".getBytes(), Files.readAllBytes(local.toPath()));

        // deleted on the camera and from the tab
        album.findViewById(R.id.btn_bottom_right).performClick();
        // The dialog's view with id 1 confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        final File onCamera = new File(dcim, "100DVREC/AAAA0001.MP4");
        // Once the file is gone from the camera, going back must show the grid with 2 items, so
        // the deleted row is also removed from the tab.
        waitUntil(() -> !onCamera.exists());
        album.onBackPressed();
        waitUntil(() -> album.currentFragment instanceof S1CCameraGridFragment
                && album.currentFragment.getItemCount() == 2);
        assertTrue(new File(dcim, "100DVREC/AAAA0002.MP4").exists());

        // a delete the camera does not answer is reported as failed
        camera.unanswered.add(1281);
        grid = (android.widget.GridView) album.currentFragment.getView().findViewById(R.id.grid_album);
        cells = grid.getAdapter();
        p = 0;
        while (!(cells.getItem(p) instanceof GridItem) || !((GridItem) cells.getItem(p)).name.equals("AAAA0002")) {
            p++;
        }
        grid.performItemClick(null, p, cells.getItemId(p));
        idle();
        album.findViewById(R.id.btn_bottom_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        waitUntil(() -> ShadowToast.showedToast(album.getString(R.string.delete_file_error)));
        assertTrue(new File(dcim, "100DVREC/AAAA0002.MP4").exists());
    }

    /** On the hotspot camera's client, a folder listing the camera refuses (a file, not a folder) ends the sync. */
    @Test
    public void aRefusedFolderListingEndsTheSync() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        // 100DVREC is written as a plain file, so the camera refuses to list it as a folder.
        write(dcim, "100DVREC", "not a folder", "2026-12-01 10:00:00");
        camera = startCamera(dcim, HOST);
        joinWifi("192.168.42.2");
        connectCamera();
        final S1CCameraAlbum album = Robolectric.buildActivity(S1CCameraAlbum.class).setup().get();
        // The sync must reach the 1282 request for 100DVREC and must then finish rather than stay
        // syncing.
        waitUntil(() -> camera.lastReceived(1282) != null
                && camera.lastReceived(1282).optString("param").endsWith("100DVREC"));
        waitUntil(() -> !album.isSyncing());
    }

    /** Only NNNDVREC and NNNEMREC folders are taken. */
    @Test
    public void folderFilterKeepsRecordAndEmergencyFolders() throws Exception {
        Map<String, String> listings = new HashMap<String, String>();
        // Worked filter: 100DVREC and 101EMREC are kept. 100OBLATIX has the wrong suffix,
        // 1000DVREC has four digits, ABCDVREC has letters in place of digits, and 100DVRE is too
        // short.
        listings.put("/tmp/fuse_d/DCIM/", "[{\"100DVREC\":\"\"},{\"101EMREC\":\"\"},{\"100OBLATIX\":\"\"},"
                + "{\"1000DVREC\":\"\"},{\"ABCDVREC\":\"\"},{\"100DVRE\":\"\"}]");
        sync(listings);
        Map<String, Long> folders = new HashMap<String, Long>();
        for (FolderItem folder : FileRepository.getInstance().getFolders()) {
            folders.put(folder.name, folder.id);
        }
        assertEquals(2, folders.size());
        assertTrue(folders.containsKey("100DVREC") && folders.containsKey("101EMREC"));
    }

    /** Sizes lose their non-digits and wrap when negative; names pair a video with its thumbnails and group photos. */
    @Test
    public void listingParsesSizesAndNames() throws Exception {
        Map<String, String> listings = new HashMap<String, String>();
        listings.put("/tmp/fuse_d/DCIM/", "[{\"100DVREC\":\"\"}]");
        // Each entry's value is the time, a ';', then the size.
        String t = "2026-12-01 10:00:00;";
        // Worked parse: "1,234 B" gives 1234. AAAA0001_THM.MP4 gives thumSize 300 and AAAA0001.THM
        // sets hasThmImage on AAAA0001. A size of -1 becomes 4294967295, which is 2^32 - 1. The
        // lone AAAA0003.THM, the zero-sized AAAA0004.MP4, EABC0001 and LONGNAME1 produce no rows.
        listings.put("/tmp/fuse_d/DCIM/100DVREC", "[{\"AAAA0001.MP4\":\"" + t + "1,234 B\"},"
                + "{\"AAAA0001_THM.MP4\":\"" + t + "300\"},{\"AAAA0001.THM\":\"" + t + "50\"},"
                + "{\"AAAA0002.MP4\":\"" + t + "-1\"},{\"AAAA0003.THM\":\"" + t + "10\"},{\"AAAA0004.MP4\":\"" + t + "0\"},"
                + "{\"E0120034.JPG\":\"" + t + "100\"},{\"EZVZ0001.JPG\":\"" + t + "100\"},"
                + "{\"EABC0001.JPG\":\"" + t + "100\"},{\"LONGNAME1.JPG\":\"" + t + "100\"}]");
        sync(listings);
        Map<String, FileItem> rows = new HashMap<String, FileItem>();
        for (FolderItem folder : FileRepository.getInstance().getFolders()) {
            for (FileItem f : FileRepository.getInstance().getFiles(false, false, folder.id)) {
                rows.put(f.name, f);
            }
        }
        assertEquals(4, rows.size());
        FileItem clip = rows.get("AAAA0001");
        assertEquals(1234, clip.size);
        assertEquals(300, clip.thumSize);
        assertTrue(clip.type == 1 && clip.hasThmVideo && clip.hasThmImage);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2026-12-01 10:00:00").getTime(), clip.time);
        assertEquals(4294967295L, rows.get("AAAA0002").size);
        // E0120034 gets group 12 and type 2, while EZVZ0001 gets group 0.
        assertEquals(12, rows.get("E0120034").groupId);
        assertEquals(2, rows.get("E0120034").type);
        assertEquals(0, rows.get("EZVZ0001").groupId);
        assertFalse(rows.containsKey("AAAA0003") || rows.containsKey("AAAA0004"));

        // a folder listing the camera does not answer keeps the folder's rows
        listings.remove("/tmp/fuse_d/DCIM/100DVREC");
        sync(listings);
        int kept = 0;
        for (FolderItem folder : FileRepository.getInstance().getFolders()) {
            kept += FileRepository.getInstance().getFiles(false, false, folder.id).size();
        }
        assertEquals(4, kept);
    }

    /** Opens the album on a camera that answers each listing request in the map (no other), and waits for its sync. */
    private void sync(final Map<String, String> listings) throws Exception {
        // Replaces the shared application client. sendSync answers by the request's param, and a
        // path not in the map gets null, which acts as no answer. A JSON parse failure turns into
        // an AssertionError so the test fails.
        DomorApplication.getInstance().deviceClient = new DeviceSession(HOST) {
            @Override
            public JSONObject sendSync(JSONObject json, long timeoutMs) {
                try {
                    String listing = listings.get(json.optString("param"));
                    return listing == null ? null : new JSONObject("{\"rval\":0,\"listing\":" + listing + "}");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        DeviceUtils.updateStatus(0);
        // The album is only created. The wait returns once isSyncing is false, and the results are
        // then read from FileRepository.
        final S1CCameraAlbum album = Robolectric.buildActivity(S1CCameraAlbum.class).create().get();
        waitUntil(() -> !album.isSyncing());
    }

    private static void write(File dcim, String path, String data, String time) throws Exception {
        File f = new File(dcim, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data.getBytes());
        // The time is parsed with Locale.US and stored as the file's last-modified time on the
        // camera's folder.
        f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime());
    }
}
