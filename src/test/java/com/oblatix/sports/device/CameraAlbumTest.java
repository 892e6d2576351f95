package com.oblatix.sports.device;

import static com.oblatix.sports.common.TestMedia.connectCamera;
import static com.oblatix.sports.common.TestMedia.idle;
import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.gallery.widget.stickygridheaders.StickyGridHeadersGridView;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;
import com.oblatix.sports.workshop.DownloadActivity;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The camera album against the stand-in camera on the camera's own Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAlbumTest {
    /** An address of our own on loopback, so that other tests' cameras do not collide. */
    private static final String HOST = "127.0.6.1";
    /**
     * A fresh folder per test, so files written by one test never appear in another test's camera
     * listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp over dcim and stopped in tearDown, so every test talks to its own camera.
     */
    private StandInCamera camera;
    /**
     * The root the camera serves; the helpers write under it and the assertions read the originals
     * back from it to compare bytes.
     */
    private File dcim;

    /**
     * Order matters: the DCIM folder must exist before the camera serves it, and the MediaStore
     * provider must be registered before any download tries to add rows that mediaData later
     * reads.
     */
    @Before
    public void setUp() throws Exception {
        dcim = tmp.newFolder("DCIM");
        camera = startCamera(dcim, HOST);
        Robolectric.setupContentProvider(TestMedia.Store.class, MediaStore.AUTHORITY);
        joinWifi("10.15.12.2");
    }

    /**
     * Runs even when a test fails, so a camera left running cannot block the next test from
     * starting its own.
     */
    @After
    public void tearDown() {
        stopCamera(camera);
    }

    @Test
    public void listsOpensPlaysDownloadsAndDeletes() throws Exception {
        // Five camera files: two single photos taken minutes apart, two E-prefixed photos one
        // second apart that form a burst, and a video with its companions.
        photo("100OBLATIX/A0000001", "2026-12-01 10:00:00", Color.RED);
        photo("100OBLATIX/A0000002", "2026-12-01 10:05:00", Color.GREEN);
        photo("100OBLATIX/E0010001", "2026-12-02 09:00:00", Color.BLUE);
        photo("100OBLATIX/E0010002", "2026-12-02 09:00:01", Color.BLUE);
        video("100OBLATIX/A0000003", "2026-12-02 11:00:00");
        final CameraAlbum album = openAlbum();
        final StickyGridHeadersGridView grid = grid(album);
        final ListAdapter cells = grid.getAdapter();
        // The burst collapses to one cell, so five files give four cells; waiting on both
        // conditions keeps a partial list seen mid-sync from passing.
        waitUntil(() -> !album.isSyncing() && items(cells).size() == 4);
        // Newest first under their date headers; the burst is one cell of two.
        assertEquals(names("A0000003", "E0010002", "A0000002", "A0000001"), names(items(cells)));
        assertEquals(names("2026-12-02", "2026-12-01"), headers(grid));
        // itemCount on the burst cell is the number of members it stands for.
        assertEquals(2, item(cells, "E0010002").itemCount);
        // Passes only once every visible non-header cell has a thumbnail drawable; requiring at
        // least one child keeps a grid with no children laid out yet from passing trivially.
        waitUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                // A null adapter item marks a header or filler position, which has no image to
                // wait for.
                if (cells.getItem(grid.getFirstVisiblePosition() + i) != null
                        && ((ImageView) cell.findViewById(R.id.image_item)).getDrawable() == null) {
                    return false;
                }
            }
            return grid.getChildCount() > 0;
        });

        // a photo opens the pager; the burst's count button opens its group grid
        click(grid, "A0000001");
        assertTrue(album.currentFragment instanceof PhotoViewFragment);
        // Back from the pager returns to the grid; idle lets the fragment change finish before the
        // grid is looked up again.
        album.onBackPressed();
        idle();
        click(grid(album), "E0010002");
        // Clicking the burst opens its pager page, and the count button on that page leads to the
        // group grid.
        countButton(album, "E0010002").performClick();
        idle();
        assertTrue(album.currentFragment instanceof BurstGridFragment);
        assertEquals(2, ((android.widget.GridView) album.findViewById(R.id.grid_burst)).getAdapter().getCount());
        album.onBackPressed();
        idle();
        // Two backs are needed: first out of the burst grid to the pager, then out of the pager to
        // the album grid.
        album.onBackPressed();
        idle();

        // the video plays in PlayerActivityS5, from the camera's small version
        click(grid(album), "A0000003");
        // For a video the count button starts the player activity rather than opening a group
        // grid.
        countButton(album, "A0000003").performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(PlayerActivityS5.class.getName(), play.getComponent().getClassName());
        // Registers the small _THM.MP4 version's URL with a 4000 ms duration and no preparation
        // delay, so the player can prepare that source; the test thus requires the player to
        // stream the small version.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + HOST + "/DCIM/100OBLATIX/A0000003_THM.MP4"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The player is built from the captured intent, so it gets exactly the extras the album
        // sent.
        PlayerActivityS5 player = Robolectric.buildActivity(PlayerActivityS5.class, play).setup().get();
        TestMedia.createSurface(player);
        idle();
        // With the media prepared, the control bar shows and the play overlay image is hidden.
        assertEquals(View.VISIBLE, player.findViewById(R.id.control_bar).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.image_play).getVisibility());
        player.finish();
        album.onBackPressed();
        idle();

        // select two photos and download them
        longClick(grid(album), "A0000001");
        click(grid(album), "A0000002");
        album.findViewById(R.id.btn_bottom_left).performClick();
        Intent download = shadowOf(album).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // Building DownloadActivity from the intent starts the two downloads.
        Robolectric.buildActivity(DownloadActivity.class, download).setup();
        final File one = new File(FileRepository.downloadDir, "A0000001.JPG");
        final File two = new File(FileRepository.downloadDir, "A0000002.JPG");
        // Completion is detected through MediaStore rows, since each finished file is expected to
        // be registered there.
        waitUntil(() -> mediaData().size() == 2);
        assertEquals(new java.util.HashSet<String>(names(one.getPath(), two.getPath())),
                new java.util.HashSet<String>(mediaData()));
        // Byte-for-byte equality with the camera originals, not just matching names or sizes.
        assertArrayEquals(Files.readAllBytes(new File(dcim, "100OBLATIX/A0000001.JPG").toPath()), Files.readAllBytes(one.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(dcim, "100OBLATIX/A0000002.JPG").toPath()), Files.readAllBytes(two.toPath()));

        // delete one: gone from the camera and from the grid
        longClick(grid(album), "A0000002");
        album.findViewById(R.id.btn_bottom_right).performClick();
        // Confirms the delete in the dialog that the bottom-right button opens.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // Waits for the grid to drop to three cells, then checks the file is gone from the camera
        // folder too.
        waitUntil(() -> items(grid(album).getAdapter()).size() == 3);
        assertFalse(new File(dcim, "100OBLATIX/A0000002.JPG").exists());
        assertEquals(names("A0000003", "E0010002", "A0000001"), names(items(grid(album).getAdapter())));
    }

    /** Deleting a burst from the pager asks once, then deletes the whole group on the camera. */
    @Test
    public void deletingABurstFromThePagerAsksOnce() throws Exception {
        // A single photo plus a two-photo burst give two grid cells.
        photo("100OBLATIX/A0000001", "2026-12-01 10:00:00", Color.RED);
        photo("100OBLATIX/E0010001", "2026-12-02 09:00:00", Color.BLUE);
        photo("100OBLATIX/E0010002", "2026-12-02 09:00:01", Color.BLUE);
        final CameraAlbum album = openAlbum();
        waitUntil(() -> !album.isSyncing() && items(grid(album).getAdapter()).size() == 2);
        // Clicking the burst opens the pager on it, where the delete button acts on the whole
        // group.
        click(grid(album), "E0010002");
        // Counts dialogs before the press so the next assertion proves that exactly one
        // confirmation appears.
        int shown = ShadowDialog.getShownDialogs().size();
        album.findViewById(R.id.btn_bottom_right).performClick();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // Both burst members must vanish from the camera; the single photo checked below must
        // stay.
        waitUntil(() -> !new File(dcim, "100OBLATIX/E0010001.JPG").exists()
                && !new File(dcim, "100OBLATIX/E0010002.JPG").exists());
        assertTrue(new File(dcim, "100OBLATIX/A0000001.JPG").exists());
    }

    @Test
    public void emptyCameraShowsTheEmptyView() throws Exception {
        final CameraAlbum album = openAlbum();
        // With no files on the camera the empty view appears once the listing finishes, and the
        // adapter holds no cells.
        waitUntil(() -> album.findViewById(R.id.empty_album1).getVisibility() == View.VISIBLE);
        assertEquals(0, items(grid(album).getAdapter()).size());
    }

    /** Listing rules: folder names, photo names, burst ids, and a video's .THM and _THM.MP4. */
    @Test
    public void listingKeepsOnlyWhatTheRulesAllow() throws Exception {
        // Seven files are written but only three may be listed: A0000001, the A0000004 video and
        // A0000006 in the 101OBLATIX folder. ABC, E0000009, the MISC folder and the lone
        // ORPHAN.THM must be dropped.
        photo("100OBLATIX/A0000001", "2026-12-01 10:00:00", Color.RED);
        photo("100OBLATIX/ABC", "2026-12-01 10:00:00", Color.RED);
        photo("100OBLATIX/E0000009", "2026-12-01 10:00:00", Color.RED);
        photo("MISC/A0000005", "2026-12-01 10:00:00", Color.RED);
        photo("101OBLATIX/A0000006", "2026-12-01 10:00:00", Color.RED);
        video("100OBLATIX/A0000004", "2026-12-01 10:00:00");
        write("100OBLATIX/ORPHAN.THM", new byte[10], "2026-12-01 10:00:00");
        final CameraAlbum album = openAlbum();
        waitUntil(() -> !album.isSyncing() && items(grid(album).getAdapter()).size() == 3);
        // Keyed by folder name and file name so each row can be looked up directly.
        Map<String, FileItem> rows = new HashMap<String, FileItem>();
        for (com.oblatix.sports.data.FolderItem folder : FileRepository.getInstance().getFolders()) {
            for (FileItem f : FileRepository.getInstance().getFiles(false, false, folder.id)) {
                rows.put(folder.name + "/" + f.name, f);
            }
        }
        assertEquals(3, rows.size());
        FileItem clip = rows.get("100OBLATIX/A0000004");
        // The test expects type 1 for the video row, while the photo in 101OBLATIX has type 2.
        assertEquals(1, clip.type);
        assertTrue(clip.hasThmVideo && clip.hasThmImage);
        // The size is that of the original MP4, and thumSize is that of the small _THM.MP4, so the
        // 3000-byte and 700-byte files keep the two apart.
        assertEquals(new File(dcim, "100OBLATIX/A0000004.MP4").length(), clip.size);
        assertEquals(new File(dcim, "100OBLATIX/A0000004_THM.MP4").length(), clip.thumSize);
        assertEquals(2, rows.get("101OBLATIX/A0000006").type);
        assertNotNull(rows.get("100OBLATIX/A0000001"));
    }

    /** Grouping: one cell per folder and burst id, with its count; the group lists its members. */
    @Test
    public void gridGroupsBurstsPerFolder() throws Exception {
        // Fills FileRepository directly and builds the album with create() only, so grouping is
        // checked without the camera or a sync.
        FileRepository repo = FileRepository.getInstance();
        long f1 = repo.insertFolder("100OBLATIX"), f2 = repo.insertFolder("101OBLATIX");
        long day = time("2026-12-02 10:00:00");
        // The fifth argument, 7, is the same value later passed to getItems to list this group.
        // E0070003 is inserted before E0070002 so that sorting by time, not by insertion order, is
        // what the asserts check.
        repo.insertFile("E0070001", 2, f1, day, 7, 100, false, 0, false);
        repo.insertFile("E0070003", 2, f1, day + 2000, 7, 100, false, 0, false);
        repo.insertFile("E0070002", 2, f1, day + 1000, 7, 100, false, 0, false);
        // Same value 7 but in another folder, so it must stay a separate cell with a count of 1.
        repo.insertFile("E0070004", 2, f2, day + 3000, 7, 100, false, 0, false);
        repo.insertFile("A0000001", 2, f1, time("2026-12-01 10:00:00"), 0, 100, false, 0, false);
        CameraAlbum album = Robolectric.buildActivity(CameraAlbum.class).create().get();
        // Top level: the newest member E0070003 stands for f1's three photos, and E0070004 sorts
        // first because it is the newest row of all.
        List<GridItem> cells = album.getItems(0, 0);
        assertEquals(names("E0070004", "E0070003", "A0000001"), names(cells));
        assertEquals(1, cells.get(0).itemCount);
        assertEquals(3, cells.get(1).itemCount);
        assertTrue(cells.get(1).grouped);
        // The first two cells share one day's header; A0000001, from an earlier day, gets a
        // different one.
        assertEquals(cells.get(0).headerId, cells.get(1).headerId);
        assertFalse(cells.get(1).headerId == cells.get(2).headerId);
        // Listing the group returns its members oldest first, and members carry groupId 0.
        List<GridItem> members = album.getItems(7, (int) f1);
        assertEquals(names("E0070001", "E0070002", "E0070003"), names(members));
        assertEquals(0, members.get(0).groupId);
    }

    /** Download paths and sizes: the small version of a video, else the original. */
    @Test
    public void downloadsTakeTheRightVersionAndSize() throws Exception {
        video("100OBLATIX/A0000004", "2026-12-01 10:00:00");
        photo("100OBLATIX/A0000001", "2026-12-01 10:00:00", Color.RED);
        FileRepository repo = FileRepository.getInstance();
        long folder = repo.insertFolder("100OBLATIX");
        // A video row with a 3000-byte original and a 700-byte small version; the trailing
        // arguments match the flags the listing test checks.
        FileItem clip = repo.getFile(repo.insertFile("A0000004", 1, folder, 0, 0, 3000, true, 700, true));
        FileItem pic = repo.getFile(repo.insertFile("A0000001", 2, folder, 0, 0,
                new File(dcim, "100OBLATIX/A0000001.JPG").length(), false, 0, false));
        // The boolean selects the original: false gives the small size 700, true the original
        // 3000. A photo has a single size either way.
        assertEquals(700, FileRepository.getFileSize(clip, false));
        assertEquals(3000, FileRepository.getFileSize(clip, true));
        assertEquals(pic.size, FileRepository.getFileSize(pic, false));
        // A video's small path points at its _THM.MP4 copy in downloadDir, while a photo's small
        // and large paths are the same file.
        assertEquals(FileRepository.downloadDir + "/A0000004_THM.MP4", FileRepository.getSmallFilePath(clip.id, clip.name, 1, folder));
        assertEquals(FileRepository.getLargeFilePath(pic.id, pic.name, 2, folder), FileRepository.getSmallFilePath(pic.id, pic.name, 2, folder));

        // an earlier download of the photo, cut short, left part of it
        new File(FileRepository.downloadDir).mkdirs();
        // A 10-byte leftover at the target path; the byte comparison below requires the finished
        // file to equal the original, so the leftover must not remain as a prefix or make the job
        // count as done.
        Files.write(new File(FileRepository.downloadDir, "A0000001.JPG").toPath(), new byte[10]);
        final List<DownloadJob> done = new ArrayList<DownloadJob>();
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            public void onProgress(DownloadJob job) {
                // Records a job only when it reports a known total that has been fully downloaded.
                if (job.totalSize > 0 && job.downloadedSize == job.totalSize) {
                    synchronized (done) {
                        done.add(job);
                    }
                }
            }

            public void onError(DownloadJob job) {
            }

            public void onCancelled(DownloadJob job) {
            }

            public void onAllFinished() {
            }
        };
        DownloadManager manager = new DownloadManager(DomorApplication.getInstance(), listener);
        // Each job needs only its FileItem; the manager works out path and size from it.
        for (FileItem item : new FileItem[] {clip, pic}) {
            DownloadJob job = new DownloadJob();
            job.fileInfo = item;
            manager.enqueue(job);
        }
        waitUntil(() -> mediaData().size() == 2);
        assertArrayEquals(Files.readAllBytes(new File(dcim, "100OBLATIX/A0000004_THM.MP4").toPath()),
                Files.readAllBytes(new File(FileRepository.downloadDir, "A0000004_THM.MP4").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(dcim, "100OBLATIX/A0000001.JPG").toPath()),
                Files.readAllBytes(new File(FileRepository.downloadDir, "A0000001.JPG").toPath()));
        // Only the small version of the video is fetched here, never the full MP4.
        assertFalse(new File(FileRepository.downloadDir, "A0000004.MP4").exists());
    }

    // ---- helpers ----

    private CameraAlbum openAlbum() throws Exception {
        // The camera connection must be made before the activity is set up, and idle runs queued
        // main-thread work so the sync has started when this returns.
        connectCamera();
        CameraAlbum album = Robolectric.buildActivity(CameraAlbum.class).setup().get();
        idle();
        return album;
    }

    private static long time(String text) throws Exception {
        // Parsed in the default time zone with US digits; a malformed string throws
        // ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
    }

    private void write(String path, byte[] data, String time) throws Exception {
        // Paths are relative to the served DCIM folder; parent folders are created as needed.
        File f = new File(dcim, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // Sets the time only after writing, since writing the file would otherwise overwrite the
        // modified time.
        f.setLastModified(time(time));
    }

    private static byte[] jpeg(int width, int color) {
        // A 4:3 image: width 160 gives 160x120 and 640 gives 640x480, filled with one colour.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes a JPEG marker segment: 0xFF, the marker, then a two-byte big-endian length that
     * counts itself. A 20-byte payload gives length 22, written as 0x00 then 0x16.
     */
    private static void segment(ByteArrayOutputStream out, int marker, byte[] payload) {
        out.write(0xFF);
        out.write(marker);
        // Segments over 65533 payload bytes would overflow the two length bytes; the payloads here
        // are far smaller.
        out.write((payload.length + 2) >> 8);
        out.write((payload.length + 2) & 0xFF);
        out.write(payload, 0, payload.length);
    }

    /** A camera photo: SOI, an Exif APP1, an APP2 holding the thumbnail JPEG, then the picture. */
    private void photo(String path, String time, int color) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The start-of-image marker opens the file before any segment.
        out.write(0xFF);
        out.write(0xD8);
        segment(out, 0xE1, new byte[] {'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0});
        segment(out, 0xE2, jpeg(160, color));
        byte[] picture = jpeg(640, color);
        // Skips the picture's first two bytes, its own start-of-image marker, so the file has
        // exactly one, followed by the picture's segments.
        out.write(picture, 2, picture.length - 2);
        write(path + ".JPG", out.toByteArray(), time);
    }

    /** A video with its thumbnail (.THM) and small version (_THM.MP4). */
    private void video(String path, String time) throws Exception {
        // The sizes 3000 and 700 are the values the size assertions in the tests expect.
        write(path + ".MP4", new byte[3000], time);
        write(path + "_THM.MP4", new byte[700], time);
        write(path + ".THM", jpeg(160, Color.YELLOW), time);
    }

    /** The file of each MediaStore row. */
    private static List<String> mediaData() {
        List<String> data = new ArrayList<String>();
        // Queries the external Files table for just the data column, giving one path per
        // registered row.
        Cursor rows = DomorApplication.getInstance().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        while (rows.moveToNext()) {
            data.add(rows.getString(0));
        }
        // The cursor is closed after reading so repeated polling by waitUntil does not keep
        // cursors open.
        rows.close();
        return data;
    }

    private static StickyGridHeadersGridView grid(Activity album) {
        // Looked up each time because the grid view may be recreated after returning from the
        // pager.
        return (StickyGridHeadersGridView) album.findViewById(R.id.grid_album);
    }

    private static List<GridItem> items(ListAdapter cells) {
        List<GridItem> list = new ArrayList<GridItem>();
        for (int i = 0; i < cells.getCount(); i++) {
            // Null items mark header or filler positions, so the list holds only GridItems, in
            // adapter order.
            if (cells.getItem(i) != null) {
                list.add((GridItem) cells.getItem(i));
            }
        }
        return list;
    }

    private static GridItem item(ListAdapter cells, String name) {
        for (GridItem item : items(cells)) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        // Fails the test with the missing name rather than returning null.
        throw new AssertionError(name);
    }

    private static int position(ListAdapter cells, String name) {
        for (int i = 0; i < cells.getCount(); i++) {
            // Returns the raw adapter position, counting header and filler slots, which is what
            // performItemClick and getItemId need.
            if (cells.getItem(i) != null && ((GridItem) cells.getItem(i)).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> headers(StickyGridHeadersGridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Inflates a fresh view for every position without recycling, then keeps visible ones
            // that contain a header title. Only header views carry that id, giving the headers top
            // to bottom.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getVisibility() == View.VISIBLE && cell.findViewById(R.id.text_header_title) != null) {
                titles.add(((android.widget.TextView) cell.findViewById(R.id.text_header_title)).getText().toString());
            }
        }
        return titles;
    }

    private static List<String> names(String... names) {
        return java.util.Arrays.asList(names);
    }

    private static List<String> names(List<GridItem> items) {
        List<String> list = new ArrayList<String>();
        for (GridItem item : items) {
            list.add(item.name);
        }
        return list;
    }

    private static void click(StickyGridHeadersGridView grid, String name) {
        int p = position(grid.getAdapter(), name);
        // A null view is passed, so the item-click handler must work from the position alone; idle
        // then runs what the click queued.
        grid.performItemClick(null, p, grid.getAdapter().getItemId(p));
        idle();
    }

    private static void longClick(StickyGridHeadersGridView grid, String name) {
        int p = position(grid.getAdapter(), name);
        // Calls the registered long-click listener directly with a null view, so it too must rely
        // only on the position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, p, grid.getAdapter().getItemId(p));
        idle();
    }

    /** The count button of the pager page that shows this item. */
    private static View countButton(Activity album, String name) {
        ViewGroup pager = (ViewGroup) album.findViewById(R.id.viewpager);
        // The pager may hold more than one page, so the page is found by the GridItem tag on its
        // count button rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.text_count);
            if (button.getTag() instanceof GridItem && ((GridItem) button.getTag()).name.equals(name)) {
                return button;
            }
        }
        throw new AssertionError(name);
    }
}
