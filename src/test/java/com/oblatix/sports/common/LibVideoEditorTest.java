/*
 * Exercises LibVideoEditor's handle-based calls on clips from TestMedia.video: openInputFile gives
 * an int handle, the getters read size, duration, frame rate, the text line and a frame through
 * it, and clipVideoEx cuts a range into a new file while calling a progress listener. The nested
 * Listener has empty methods, so each test overrides only the callback it watches.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibVideoEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsSizeRateSubtitleAndFrames() throws Exception {
        File video = TestMedia.video(tmp.newFile("a.mp4"), 5, 25, true);
        int h = LibVideoEditor.openInputFile("file://" + video.getPath(), 0);
        assertEquals(64, LibVideoEditor.getVideoWidth(h));
        assertEquals(48, LibVideoEditor.getVideoHeight(h));
        assertEquals(5, LibVideoEditor.getVideoDuration(h));
        assertEquals(25, LibVideoEditor.getVideoFrameRate(h));
        // At 2500 ms the text sample of second 2 is current: lon 114 + 2 / 100 = 114.02.
        assertEquals("114.02 22.50 0", LibVideoEditor.getVideoSubtitle(h, 2500));
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        assertEquals(0, LibVideoEditor.getBitmapAt(h, 2000, frame));
        // The red channel of a grey pixel is its level; the margin of 12 allows for H.264's lossy
        // coding and the scaling down to 16x9.
        int grey = Color.red(frame.getPixel(8, 4)); // frame 50: level 100
        assertTrue(String.valueOf(grey), Math.abs(grey - 100) < 12);
        LibVideoEditor.closeInputFile(h);
        // An empty file opens to handle 0.
        assertEquals(0, LibVideoEditor.openInputFile(tmp.newFile("empty.mp4").getPath(), 0));
    }

    @Test
    public void clipStartsAtTheKeyFrameBeforeTheStartAndReportsProgress() throws Exception {
        // 10 fps: key frames at 0 s and 2.5 s, so seconds 1 to 3 are cut from 0 s.
        int h = LibVideoEditor.openInputFile(TestMedia.video(tmp.newFile("b.mp4"), 5, 10, false).getPath(), 0);
        final List<Integer> progress = new ArrayList<Integer>();
        File out = new File(tmp.getRoot(), "clip.mp4");
        assertEquals(0, LibVideoEditor.clipVideoEx(h, 1, 2, null, out.getPath(), new Listener() {
            @Override
            public void onProgress(int p) {
                progress.add(p);
            }
        }));
        // Only the last report is checked, with 95 as its lower bound.
        assertTrue(progress.get(progress.size() - 1) >= 95);
        int clip = LibVideoEditor.openInputFile(out.getPath(), 0);
        // Start 1 and length 2 end at second 3; beginning from the key frame at 0 s gives 3 s.
        assertEquals(3, LibVideoEditor.getVideoDuration(clip));
    }

    @Test
    public void cancelledClipLeavesNoFile() throws Exception {
        int h = LibVideoEditor.openInputFile(TestMedia.video(tmp.newFile("c.mp4"), 3, 25, false).getPath(), 0);
        File out = new File(tmp.getRoot(), "clip.mp4");
        // Cancelling from onStart with the task id it receives makes clipVideoEx return -1 and
        // leave no output file.
        assertEquals(-1, LibVideoEditor.clipVideoEx(h, 0, 3, null, out.getPath(), new Listener() {
            @Override
            public void onStart(int taskId) {
                LibVideoEditor.cancelClipVideoEx(taskId);
            }
        }));
        assertFalse(out.exists());
    }

    private static class Listener implements LibVideoEditor.OnClipProgressListener {
        public void onStart(int taskId) {
        }

        public void onProgress(int progress) {
        }

        public void onEnd() {
        }
    }
}
