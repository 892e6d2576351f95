package com.oblatix.sports.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** PlayerActivity on a file of the local album, and online on a file of the camera. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The clip written in setUp, 64x48 at 25 fps for 3 s, which the info dialog checks below
     * expect.
     */
    private File video;
    /**
     * The MediaStore row id of that clip, passed as file_id by the no-argument open.
     */
    private long id;

    @Before
    public void setUp() throws Exception {
        // Registering under the media authority sends the app's MediaStore queries to
        // TestMedia.Store for this test.
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        // Every data source gets a 3000 ms duration and no preparation delay, so the shadow player
        // can prepare any path at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The clip is written inside downloadDir, which may not exist yet in a fresh environment.
        new File(FileRepository.downloadDir).mkdirs();
        video = TestMedia.video(new File(FileRepository.downloadDir, "V1.MP4"), 3, 25, true);
        // The row's 3000 ms duration matches the clip's 3 s; a fixed datetaken keeps the row the
        // same on every run.
        id = TestMedia.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, 1765800000000L, 3000);
    }

    private PlayerActivity open() {
        return open(false, id);
    }

    /**
     * album-online is always put, even as false, unlike the intent in
     * seekBeforeThePlayerIsReadyIsIgnored, which leaves it out.
     */
    private PlayerActivity open(boolean online, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("album-online", online);
        intent.putExtra("file_id", id);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Robolectric does not call surfaceCreated by itself; firing it lets the activity go on as
        // it would once the window made the surface.
        TestMedia.createSurface(player);
        TestMedia.idle();
        return player;
    }

    /**
     * The view is cast to TextView, so id must name a TextView inside the dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void playsShowsInfoSharesAndDeletes() throws Exception {
        PlayerActivity player = open();
        // A hidden big play icon and the pause drawable on btn_play mean playback is running right
        // after open.
        assertEquals(View.GONE, player.findViewById(R.id.image_play).getVisibility());
        assertEquals(R.drawable.btn_pause,
                shadowOf(((android.widget.ImageView) player.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());

        player.findViewById(R.id.image_share).performClick(); // the info button
        Dialog info = ShadowDialog.getLatestDialog();
        // Each info row ends with its value, so endsWith skips the label: 64x48 and 00:00:03 come
        // from the clip's size and length, 25 from its frame rate.
        assertTrue(text(info, R.id.resolution_text).endsWith("64x48"));
        assertTrue(text(info, R.id.video_duration_text).endsWith("00:00:03"));
        assertTrue(text(info, R.id.frame_rate_text).endsWith("25"));
        info.dismiss();

        player.findViewById(R.id.btn_share).performClick();
        // Share hands the local file's URI to the clip screen and then finishes the player.
        Intent clip = shadowOf(player).getNextStartedActivity();
        assertEquals(LocalVideoClipActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), clip.getData());
        assertTrue(player.isFinishing());

        // A new player is opened because the first one finished after share.
        final PlayerActivity second = open();
        second.findViewById(R.id.btn_delete).performClick();
        // Button id 1 on the confirm dialog goes on with the delete, as the missing file and row
        // afterwards show.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // Finishing happens only after further looper turns, not on the click itself, hence the
        // wait.
        TestMedia.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return second.isFinishing();
            }
        });
        assertFalse(video.exists());
        // Querying the files URI adds no media_type filter in Store, so the row is found by _id
        // whatever table it was inserted through.
        Cursor rows = player.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, "_id=?", new String[]{String.valueOf(id)}, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    /** A drag on the seek bar before the player exists leaves the screen open. */
    @Test
    public void seekBeforeThePlayerIsReadyIsIgnored() {
        // Built without album-online and without createSurface, so no player exists yet when the
        // bar is dragged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("file_id", id);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        SeekBar bar = (SeekBar) player.findViewById(R.id.seek_bar);
        // The finger moves from x 10 to the bar's middle, changing its progress as a user would.
        TestMedia.drag(bar, 10, bar.getWidth() / 2f);
        TestMedia.idle();
        assertFalse(player.isFinishing());
    }

    /** File info of a fresh download the media store has not indexed as a video yet shows its row. */
    @Test
    public void infoOfAFileNotIndexedAsAVideoShowsItsRow() throws Exception {
        // No text track this time, and the row goes into the files table with a null media_type,
        // so a lookup through the video table finds nothing and the info must come from the files
        // row.
        File fresh = TestMedia.video(new File(FileRepository.downloadDir, "V2.MP4"), 2, 25, false);
        PlayerActivity player = open(false, TestMedia.insert(MediaStore.Files.getContentUri("external"), fresh,
                1765800000000L, 2000));
        player.findViewById(R.id.image_share).performClick(); // the info button
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info, R.id.video_duration_text).endsWith("00:00:02"));
        assertTrue(text(info, R.id.resolution_text).endsWith("64x48"));
    }

    /** Online, on the hotspot camera's Wi-Fi: streams, downloads and deletes a file on the camera. */
    @Test
    public void onlineStreamsDownloadsAndDeletesOnTheCamera() throws Exception {
        File dcim = Files.createTempDirectory("dcim").toFile();
        StandInCamera camera = TestMedia.startCamera(dcim, "127.0.8.1");
        try {
            new File(dcim, "100OBLATIX").mkdirs();
            File clip = TestMedia.video(new File(dcim, "100OBLATIX/A0000001.MP4"), 2, 25, false);
            // The _THM file is a 1 s companion clip beside the 2 s original, and it is the one the
            // player is expected to stream.
            TestMedia.video(new File(dcim, "100OBLATIX/A0000001_THM.MP4"), 1, 25, false);
            TestMedia.joinWifi("192.168.42.2");
            TestMedia.connectCamera();
            FileRepository repo = FileRepository.getInstance();
            // The app's own file table gets an entry for A0000001 in folder 100OBLATIX with the
            // sizes of the clip and its _THM file; the returned id is what the player opens.
            long fileId = repo.insertFile("A0000001", 1, repo.insertFolder("100OBLATIX"), 1765800000000L, 0,
                    clip.length(), true, new File(dcim, "100OBLATIX/A0000001_THM.MP4").length(), false);
            final List<DataSource> played = new ArrayList<DataSource>();
            // This provider replaces the one from setUp and records every source the shadow player
            // is given, in order.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            });

            final PlayerActivity player = open(true, fileId);
            // Exactly one source, the _THM file's HTTP URL on the camera, shows the player
            // streamed that file and nothing else on open.
            assertEquals(Arrays.asList(DataSource.toDataSource("http://127.0.8.1/DCIM/100OBLATIX/A0000001_THM.MP4")), played);

            player.findViewById(R.id.btn_share).performClick();
            ShadowDialog.getLatestDialog().findViewById(0).performClick(); // the original
            // The downloaded copy keeps the camera's file name and lands in downloadDir.
            final File copy = new File(FileRepository.downloadDir, "A0000001.MP4");
            // The download counts as done once a video row for the copy's path exists; the idle
            // after it runs one more frame of queued work before the bytes are compared.
            TestMedia.waitUntil(() -> {
                Cursor row = player.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, "_data=?", new String[]{copy.getPath()}, null);
                try {
                    return row.getCount() == 1;
                } finally {
                    row.close();
                }
            });
            TestMedia.idle();
            // Equal bytes show the file was copied unchanged, not re-encoded.
            assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));

            player.findViewById(R.id.btn_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(1).performClick();
            TestMedia.waitUntil(() -> player.isFinishing());
            assertFalse(clip.exists());
            // The delete removes both the file the camera served and the app's table entry.
            assertNull(repo.getFile(fileId));
        } finally {
            // Runs even when an assertion fails, and ahead of stopCamera.
            DomorApplication.getInstance().exitApp();
            TestMedia.stopCamera(camera);
        }
    }
}
