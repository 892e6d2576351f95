/*
 * Exercises the clip editor and the music picker. LocalVideoClipActivity opens a video from a file
 * URI, trims it on its thumbnail strip and adds music in step 2. The result is written to
 * FileRepository.clipDir and handed to PublishVideoActivity, and the output is checked with
 * LibVideoEditor and jcodec's MP4 demuxer. Other tests cover the music packs under
 * FileRepository.musicDir and MusicPickActivity's track list. ShadowMediaPlayer's info provider
 * fixes the length that shadow players report.
 */
package com.oblatix.sports.video.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoClipActivityTest {

    /**
     * Opens the editor on the file's URI and waits until the cover frame is drawn, since the
     * thumbnails are produced asynchronously.
     */
    private static LocalVideoClipActivity open(File video) throws Exception {
        final LocalVideoClipActivity clip = Robolectric.buildActivity(LocalVideoClipActivity.class,
                new Intent().setData(Uri.fromFile(video))).setup().get();
        // thumbnails done: the cover frame is shown
        TestMedia.waitUntil(() -> ((ImageView) clip.findViewById(R.id.image_cover)).getDrawable() != null);
        return clip;
    }

    @Test
    public void clipsSecondsOneToThreeWithPickedMusicAndPublishes() throws Exception {
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        // Players report 5000 ms, matching the 5-second video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        new File(FileRepository.downloadDir).mkdirs();
        File video = TestMedia.video(new File(FileRepository.downloadDir, "V1.MP4"), 5, 25, true);
        File song = TestMedia.music(File.createTempFile("song", ".m4a"), 120);
        // The song's row is stored with a length of 120000 ms; the URI is built from its row id so
        // the pick result below can name it.
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TestMedia.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, 0, 120000));

        final LocalVideoClipActivity clip = open(video);
        // trim to seconds 1 to 3 on the strip
        View strip = clip.findViewById(R.id.image_video_thumbnails_list);
        // The drag positions are in pixels of the laid-out strip, so a zero width would make the
        // trim meaningless.
        int w = strip.getWidth();
        assertTrue(w > 0);
        // Over 5 seconds, one fifth of the width is second 1 and three fifths is second 3. For w =
        // 500 the left handle goes from 0 to 100 and the right one from 500 to 301.
        TestMedia.drag(strip, 0, (float) Math.ceil(w / 5.0));
        TestMedia.drag(strip, w, (float) Math.ceil(w * 3 / 5.0) + 1);
        clip.findViewById(R.id.bottom_right_layout).performClick();

        // step 2: "local music" opens the picker; a track comes back
        ((ViewGroup) ((ViewGroup) clip.findViewById(R.id.select_audio_gridview)).getChildAt(0))
                .getChildAt(1).performClick();
        Intent pick = shadowOf(clip).getNextStartedActivity();
        assertEquals(MusicPickActivity.class.getName(), pick.getComponent().getClassName());
        // Delivers the picker's result as MusicPickActivity returns it: the track URI as data and
        // its file path as the "path" extra.
        shadowOf(clip).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(songUri).putExtra("path", song.getPath()));
        clip.findViewById(R.id.bottom_right_layout).performClick();

        // peek leaves the intent in place until encoding has produced it; getNextStartedActivity
        // then takes it.
        TestMedia.waitUntil(() -> shadowOf(clip).peekNextStartedActivity() != null);
        Intent publish = shadowOf(clip).getNextStartedActivity();
        assertEquals(PublishVideoActivity.class.getName(), publish.getComponent().getClassName());
        File out = new File(publish.getData().getPath());
        // clip folder; start, length and the subtitle's two numbers in the name
        assertEquals(new File(FileRepository.clipDir), out.getParentFile());
        // V1 is the source name, 1 the start and 2 the length in seconds (3 − 1), followed by the
        // two subtitle numbers.
        assertTrue(out.getName(), out.getName().endsWith("_V1_1_2_22.5_114.01.MP4"));
        // openInputFile returns a handle that must be closed after reading the length.
        int h = LibVideoEditor.openInputFile(out.getPath(), 0);
        assertEquals(2, LibVideoEditor.getVideoDuration(h));
        LibVideoEditor.closeInputFile(h);
        // the sound is the music's (the camera file has none)
        AbstractMP4DemuxerTrack sound = (AbstractMP4DemuxerTrack) MP4Demuxer.createRawMP4Demuxer(
                NIOUtils.readableChannel(out)).getAudioTracks().get(0);
        // "sowt" is little-endian PCM, and its 2-second length matches the trimmed clip.
        assertEquals("sowt", sound.getFourcc());
        assertEquals(2.0, sound.getMeta().getTotalDuration(), 0.1);
        // The output must also be a row in MediaStore, found through its _data path.
        Cursor row = clip.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration"}, "_data=?", new String[]{out.getPath()}, null);
        assertTrue(row.moveToFirst());
        row.close();

        PublishVideoActivity shown = Robolectric.buildActivity(PublishVideoActivity.class, publish).setup().get();
        assertEquals(out.getName(), ((TextView) shown.findViewById(R.id.text_filename)).getText().toString());
    }

    @Test
    public void musicPacksFollowTheirFolderNumberUnderTheirTitles() throws Exception {
        // Each pack folder holds a "cover" and a "music" file. rock_0 comes before beach_2 by its
        // number, whatever the alphabet says.
        for (String pack : new String[]{"beach_2", "rock_0"}) {
            File dir = new File(FileRepository.musicDir, pack);
            dir.mkdirs();
            TestMedia.photo(new File(dir, "cover"));
            TestMedia.music(new File(dir, "music"), 1);
        }
        // Gives "beach" a display title; rock has none and is listed as its bare folder name.
        DomorApplication.getInstance().musicTitles.put("beach", "Beach");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A 3-second temp file outside downloadDir; it is only opened to reach step 2.
        LocalVideoClipActivity clip = open(TestMedia.video(File.createTempFile("video", ".mp4"), 3, 25, false));
        clip.findViewById(R.id.bottom_right_layout).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) clip.findViewById(R.id.select_audio_gridview)).getChildAt(0);
        String[] titles = new String[row.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row.getChildAt(i).findViewById(R.id.select_audio_item_text)).getText().toString();
        }
        // The two fixed entries come first, then the packs in folder-number order.
        assertArrayEquals(new String[]{"No music", "Local music", "rock", "Beach"}, titles);
    }

    @Test
    public void musicPickerListsTracksOverNinetySecondsAndReturnsThePick() throws Exception {
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // players behave as a phone's: started while preparing, one fails
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records every player's shadow. EMULATE makes calls in the wrong state report an error,
        // as on a device, instead of throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        File song = TestMedia.music(File.createTempFile("song", ".m4a"), 1);
        TestMedia.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TestMedia.music(File.createTempFile("other", ".m4a"), 1), 0, 100000);
        long id = TestMedia.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, 0, 120000);
        // The list keeps the 100000 and 120000 ms tracks and drops this 60000 ms one, hence two
        // rows.
        TestMedia.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, File.createTempFile("jingle", ".m4a"), 0, 60000);
        MusicPickActivity pick = Robolectric.setupActivity(MusicPickActivity.class);
        ListView list = (ListView) pick.findViewById(R.id.list_music);
        assertEquals(2, list.getAdapter().getCount());
        // the first track previews, then the second replaces it
        list.performItemClick(null, 0, 1);
        list.performItemClick(null, 1, 2);
        TestMedia.idle();
        // Only one player exists after both clicks, so the second preview reuses it and leaves it
        // playing.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        pick.findViewById(R.id.text_select_bottom).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        // Position 1 is the song inserted second; the last clicked track is what gets returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), result.getData());
        assertEquals(song.getPath(), result.getStringExtra("path"));
    }

    @Test
    public void musicPickerShowsItsEmptyTextWithoutMusic() {
        // No provider is registered here, so there are no audio rows: the empty text shows while
        // the list and its select button stay hidden.
        MusicPickActivity pick = Robolectric.setupActivity(MusicPickActivity.class);
        assertEquals(View.VISIBLE, pick.findViewById(R.id.empty_music_tv).getVisibility());
        assertEquals(View.GONE, pick.findViewById(R.id.list_music).getVisibility());
        assertEquals(View.GONE, pick.findViewById(R.id.text_select_bottom).getVisibility());
    }
}
