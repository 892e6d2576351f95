package com.oblatix.sports.device;

import static com.oblatix.sports.common.TestMedia.startCamera;
import static com.oblatix.sports.common.TestMedia.stopCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.standin.StandInCamera;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Trimming a camera video, read over HTTP from the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ClipCameraVideoTest {
    private static final String HOST = "127.0.8.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @After
    public void tearDown() {
        stopCamera(camera);
    }

    @Test
    public void clipsTheChosenSecondsIntoTheSaveFolder() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        camera = startCamera(dcim, HOST);
        new File(dcim, "100OBLATIX").mkdirs();
        File source = TestMedia.video(new File(dcim, "100OBLATIX/A0000009.MP4"), 5, 25, true);
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        FileRepository files = FileRepository.getInstance();
        long id = files.insertFile("A0000009", 1, files.insertFolder("100OBLATIX"), 1765800000000L, 0,
                source.length(), false, 0, false);
        files.getDatabase().execSQL("update files set duration=? where _id=?", new Object[]{5, id});

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipCameraVideo.class);
        intent.putExtra("file_id", id);
        intent.putExtra("album-online", true);
        final ClipCameraVideo clip = Robolectric.buildActivity(ClipCameraVideo.class, intent).setup().get();
        TestMedia.createSurface(clip);
        TestMedia.idle();
        View handles = clip.findViewById(R.id.clip_control);
        int w = handles.getWidth();
        TestMedia.drag(handles, 0, w / 5f);
        TestMedia.drag(handles, w, w * 3 / 5f);

        clip.findViewById(R.id.text_select).performClick(); // "Done"
        ShadowDialog.getLatestDialog().findViewById(0).performClick(); // the original
        TestMedia.waitUntil(() -> clip.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "duration=2000", null, null).getCount() == 1); // done: the clip is in MediaStore
        File[] saved = new File(FileRepository.clipDir).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith(id + "_A0000009"));
        int h = LibVideoEditor.openInputFile(saved[0].getPath(), 0);
        assertEquals(2, LibVideoEditor.getVideoDuration(h));
        LibVideoEditor.closeInputFile(h);
    }
}
