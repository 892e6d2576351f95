/*
 * Checks the clip screen for a camera video end to end, with the video served from a StandInCamera
 * that reads a temporary DCIM folder. openClipScreen walks the same path a user does: camera
 * album, the video's page, the player, then the player's clip button. Each step's intent is taken
 * from the shadow of the activity that started it and used to build the next one. The trimmed file
 * is then checked in FileRepository.clipDir with jcodec, and the clip-failure path is checked
 * through the MediaStore provider registered in setUp.
 */
package com.oblatix.sports.device;

import static com.oblatix.sports.common.TestMedia.connectCamera;
import static com.oblatix.sports.common.TestMedia.idle;
import static com.oblatix.sports.common.TestMedia.joinWifi;
import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static com.oblatix.sports.common.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;
import com.oblatix.sports.widget.ClipVideoControl;

import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Trimming a camera video, from the camera album's player, read over HTTP from the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ClipCameraVideoTest {
    private static final String HOST = "127.0.8.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File video;

    @Before
    public void setUp() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        new File(dcim, "100OBLATIX").mkdirs();
        // The only camera file the tests use; each test writes its own content to it before the
        // album is opened.
        video = new File(dcim, "100OBLATIX/A0000009.MP4");
        camera = startCamera(dcim, HOST);
        // Registers TestMedia.Store under the "media" authority, so the MediaStore query in the
        // failure test is answered by this provider.
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        // Every player the shadows create reports a 5000 ms duration with no preparation delay,
        // which matches the 5 s handle span waited on below.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        joinWifi("10.15.12.2");
    }

    @After
    public void tearDown() {
        stopCamera(camera);
    }

    /** A camera file the album no longer holds closes the clip screen. */
    @Test
    public void aFileNoLongerInTheAlbumClosesTheScreen() {
        Intent intent = new Intent().putExtra("album-online", true).putExtra("file_id", 4242L);
        // File id 4242 is not in the album the intent points at, so the screen finishes during
        // setup(), before any view is used.
        assertTrue(Robolectric.buildActivity(ClipCameraVideo.class, intent).setup().get().isFinishing());
    }

    @Test
    public void clipsSecondsOneToThreeIntoTheLocalAlbum() throws Exception {
        // Writes the camera video that the handle wait below expects to span 5 s.
        TestMedia.video(video, 5, 25, true);
        final ClipCameraVideo clip = openClipScreen();

        // the handles span the video's 5 s once it is read; moved to 1 s and 3 s
        final ClipVideoControl handles = (ClipVideoControl) clip.findViewById(R.id.clip_control);
        // The right handle reads 5 only once the video's length is known, so the drags must wait
        // for it.
        waitUntil(() -> handles.getCurrentRightHandlePos() == 5);
        int w = handles.getWidth();
        // The handles span the whole width for 5 s, so w/5 is 1 s and 3w/5 is 3 s. For a width of
        // 500 the left handle moves from 0 to 100 and the right from 500 to 300.
        TestMedia.drag(handles, 0, w / 5f);
        TestMedia.drag(handles, w, w * 3 / 5f);
        clip.findViewById(R.id.text_select).performClick(); // "Done"
        // In the choice dialog, view id 0 is the original-quality entry; the progress that follows
        // is replaced by the finish prompt waited on next.
        ShadowDialog.getLatestDialog().findViewById(0).performClick(); // the original
        waitUntil(() -> { // the clip's prompt
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
            return message != null && message.getText().toString().equals(clip.getString(R.string.download_finish));
        });

        // about 2 s of video, that opens again
        File[] saved = new File(FileRepository.clipDir).listFiles();
        // Exactly one file must be in the clip folder; a second one would mean the clip was
        // written twice.
        assertEquals(1, saved.length);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(saved[0]));
        double seconds = demuxer.getVideoTrack().getMeta().getTotalDuration();
        // 3 s minus 1 s gives 2 s, and a tolerance of 0.1 s allows for cuts that fall on frame
        // boundaries. The value is put into the failure message.
        assertTrue(String.valueOf(seconds), Math.abs(seconds - 2) < 0.1);
        // A decodable first frame shows the cut file plays, not only that its header reports a
        // duration.
        assertNotNull(FrameGrab.createFrameGrab(NIOUtils.readableChannel(saved[0])).getNativeFrame());

        // the prompt's "view" opens the local album, which lists it with its duration
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        // View id 1 on the finish prompt is "view"; the intent it starts is built into the local
        // album here.
        Intent open = shadowOf(clip).getNextStartedActivity();
        assertEquals(LocalAlbumActivity.class.getName(), open.getComponent().getClassName());
        Activity local = Robolectric.buildActivity(LocalAlbumActivity.class, open).setup().get();
        idle();
        int p = position(grid(local).getAdapter());
        assertEquals(saved[0].getPath(), ((GridItem) grid(local).getAdapter().getItem(p)).path);
        View cell = grid(local).getAdapter().getView(p, null, grid(local));
        // The 2 s clip shows as "00:02" in the cell's count text.
        assertEquals("00:02", ((TextView) cell.findViewById(R.id.text_count)).getText().toString());
    }

    @Test
    public void aClipWithNoVideoFrameIsReportedAsFailed() throws Exception {
        // a recording cut off before its first frame: a video track holding no frame
        SeekableByteChannel out = NIOUtils.writableChannel(video);
        // Builds an MP4 whose video track has a sample entry but no samples, like a recording cut
        // off before its first frame.
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
        MP4MuxerTrack track = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
        MP4Demuxer frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(
                TestMedia.video(tmp.newFile("one.mp4"), 1, 25, false)));
        // The sample entry is copied from a generated one-second video, so the track's codec
        // description is valid even though no frames follow.
        track.addSampleEntry(frames.getTracks().get(0).getSampleEntries()[0]);
        muxer.finish();
        out.close();
        final ClipCameraVideo clip = openClipScreen();

        clip.findViewById(R.id.text_select).performClick(); // "Done"
        ShadowDialog.getLatestDialog().findViewById(0).performClick(); // the original
        // The failure toast must appear, and the progress dialog must be gone, with no finish
        // prompt shown in its place.
        waitUntil(() -> clip.getString(R.string.video_clip_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress closed, no "Download finished"
        Cursor rows = clip.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // No video row may be added to MediaStore for a clip that failed.
        assertEquals(0, rows.getCount());
        rows.close();
    }

    /** The camera album, the video's page, its player, the player's clip button. */
    private ClipCameraVideo openClipScreen() throws Exception {
        connectCamera();
        final CameraAlbum album = Robolectric.buildActivity(CameraAlbum.class).setup().get();
        // Waits until syncing ends and the grid has an adapter; the wait yields that adapter.
        ListAdapter cells = waitUntil(() -> album.isSyncing() ? null : grid(album).getAdapter());
        int p = position(cells);
        grid(album).performItemClick(null, p, cells.getItemId(p));
        idle();
        ((ViewGroup) album.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.text_count).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        PlayerActivityS5 player = Robolectric.buildActivity(PlayerActivityS5.class, play).setup().get();
        // The preview surface is created before idling so that playback can start on it.
        TestMedia.createSurface(player);
        idle();
        player.findViewById(R.id.btn_clip).performClick();
        Intent clip = shadowOf(player).getNextStartedActivity();
        ClipCameraVideo screen = Robolectric.buildActivity(ClipCameraVideo.class, clip).setup().get();
        TestMedia.createSurface(screen);
        idle();
        return screen;
    }

    /** The first file's cell. */
    private static int position(ListAdapter cells) {
        int p = 0;
        // Skips non-item cells such as headers; the adapter must hold at least one GridItem, or
        // the loop runs past its end.
        while (!(cells.getItem(p) instanceof GridItem)) {
            p++;
        }
        return p;
    }

    private static android.widget.GridView grid(Activity album) {
        return (android.widget.GridView) album.findViewById(R.id.grid_album);
    }
}
