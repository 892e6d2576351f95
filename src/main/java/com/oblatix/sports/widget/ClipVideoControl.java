/*
 * Draws a trim bar in seconds and turns touches into handle moves and seeks. setVideoFile decodes
 * the video on a worker thread through LibVideoEditor, posts the duration back to the UI thread
 * and fills six frame bitmaps one at a time. onDraw maps seconds to pixels across the full width
 * with x(). A touch picks a handle on down, moves it while dragging and reports to the listener.
 * release stops frame loading and frees the bitmaps.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblatix.sports.common.LibVideoEditor;

/**
 * The trim bar of a camera video: frames of the video, the highlight tags, a left and a right
 * handle (whole seconds) and the playing position. A tap outside the handles seeks there.
 */
public class ClipVideoControl extends View {

    /**
     * Called from onTouchEvent on the UI thread. A tap away from the handles seeks, with fromUser
     * always 1 here. Handle down, drag and up frame a drag, and each move reports the new second
     * with the range's bound: 0 for left, duration for right.
     */
    public interface ClipVideoControlListener {
        void onSeekProgress(int seek, int fromUser);

        void onLeftHandleChanged(int leftHandlePos, int min);

        void onRightHandleChanged(int rightHandlePos, int max);

        void onHandleDown();

        void onHandleUp();

        void onHandleDrag();
    }

    /**
     * The strip is split into this many equal slots, and slot i shows the video at i/FRAMES of its
     * length.
     */
    private static final int FRAMES = 6;
    private final Paint paint = new Paint();
    private final Bitmap[] frames = new Bitmap[FRAMES];
    private ClipVideoControlListener listener;
    /**
     * Starts empty so onDraw can loop over it before any setTags call.
     */
    private int[] tags = new int[0];
    /**
     * duration, left and right are whole seconds, and playTimeMs is milliseconds. setDuration sets
     * left to 0 and right to duration, and touch moves keep left below right after that.
     */
    private int duration, left, right, playTimeMs;
    private boolean playing;
    /**
     * volatile because the loader thread reads it while release sets it on the UI thread. The loop
     * checks it before each frame.
     */
    private volatile boolean released;
    /** 0 none, 1 left, 2 right. */
    private int dragging;

    public ClipVideoControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipVideoControlListener(ClipVideoControlListener listener) {
        this.listener = listener;
    }

    /** Highlight tags, in seconds. */
    public void setTags(int[] tags) {
        this.tags = tags;
        invalidate();
    }

    /**
     * Loads the frames shown under the bar, in the background; a duration not set (0) becomes the
     * video's.
     */
    public void setVideoFile(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null path or a 0 handle means there is no video: nothing is loaded, and the
                // duration is left as it is.
                int handle = path == null ? 0 : LibVideoEditor.openInputFile(path, 0);
                if (handle == 0) {
                    return;
                }
                final int seconds = LibVideoEditor.getVideoDuration(handle);
                // A camera file's record has no duration (its listing carries none): the range
                // then spans the video's own.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread, so a setDuration made before this post runs
                        // takes precedence over the video's own length.
                        if (duration == 0) {
                            setDuration(seconds);
                        }
                    }
                });
                // Long before multiplying, so ms * i does not overflow on long videos. Example: a
                // 60-second video gives frames at 0, 10000, 20000 and so on up to 50000 ms, never
                // at the very end.
                long ms = seconds * 1000L;
                for (int i = 0; i < FRAMES && !released; i++) {
                    // A fresh 160×90 bitmap per slot, which onDraw scales into its rectangle;
                    // RGB_565 uses half the memory of ARGB_8888.
                    Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.RGB_565);
                    LibVideoEditor.getBitmapAt(handle, ms * i / FRAMES, frame);
                    frames[i] = frame;
                    // postInvalidate because this runs off the UI thread, so each frame shows as
                    // soon as it is decoded.
                    postInvalidate();
                }
                LibVideoEditor.closeInputFile(handle);
            }
        }).start();
    }

    /** Seconds. */
    public void setDuration(int duration) {
        // Resets the handles to span the whole video, so a later call drops any trim chosen before
        // it.
        this.duration = duration;
        left = 0;
        right = duration;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    public void setPlayTime(int ms) {
        playTimeMs = ms;
        invalidate();
    }

    public int getCurrentLeftHandlePos() {
        return left;
    }

    public int getCurrentRightHandlePos() {
        return right;
    }

    public void release() {
        released = true;
        // onDraw skips null and recycled slots, so drawing after release shows no frames.
        for (int i = 0; i < FRAMES; i++) {
            if (frames[i] != null) {
                frames[i].recycle();
                frames[i] = null;
            }
        }
    }

    /**
     * Converts seconds to pixels across the full width; max(duration, 1) avoids dividing by 0
     * before a duration is known. Example: 12 s on a 30-s, 600-px bar gives x 240.
     */
    private int x(float sec) {
        return (int) (sec * getWidth() / Math.max(duration, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < FRAMES; i++) {
            Bitmap frame = frames[i];
            if (frame != null && !frame.isRecycled()) {
                // Each slot spans i*w/6 to (i+1)*w/6, computed from both ends so integer rounding
                // leaves no gaps between frames.
                canvas.drawBitmap(frame, null, new Rect(i * w / FRAMES, 0, (i + 1) * w / FRAMES, h), null);
            }
        }
        // Darkens everything outside the left to right range.
        paint.setColor(0xAA000000);
        canvas.drawRect(0, 0, x(left), h, paint);
        canvas.drawRect(x(right), 0, w, h, paint);
        paint.setColor(Color.RED);
        for (int tag : tags) {
            // Each tag is a red tick 4 px wide and 12 px high along the bottom edge.
            canvas.drawRect(x(tag) - 2, h - 12, x(tag) + 2, h, paint);
        }
        paint.setColor(Color.YELLOW);
        // The 8-px yellow handles sit just inside the range edges.
        canvas.drawRect(x(left), 0, x(left) + 8, h, paint);
        canvas.drawRect(x(right) - 8, 0, x(right), h, paint);
        if (playing) {
            paint.setColor(Color.WHITE);
            // The play time is converted from ms to fractional seconds, so the 2-px playhead moves
            // smoothly between whole seconds.
            canvas.drawRect(x(playTimeMs / 1000f) - 1, 0, x(playTimeMs / 1000f) + 1, h, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener, or before layout, touches are left unclaimed by returning false.
        if (listener == null || getWidth() == 0) {
            return false;
        }
        // Touch x becomes a whole second clamped to 0..duration. On a 600-px bar of 30 s, x 250
        // gives round(12.5) = 13.
        int sec = Math.max(0, Math.min(duration, Math.round(event.getX() * duration / getWidth())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down within 40 px of the left handle grabs it first, and only otherwise is the
                // right handle tried. When the handles are closer than 40 px, the left one wins.
                dragging = Math.abs(event.getX() - x(left)) < 40 ? 1
                        : Math.abs(event.getX() - x(right)) < 40 ? 2 : 0;
                if (dragging == 0) {
                    listener.onSeekProgress(sec, 1);
                } else {
                    listener.onHandleDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that would reach or pass the other handle is ignored, which keeps left
                // below right. A move with no handle held does nothing.
                if (dragging == 1 && sec < right) {
                    left = sec;
                    listener.onHandleDrag();
                    listener.onLeftHandleChanged(left, 0);
                } else if (dragging == 2 && sec > left) {
                    right = sec;
                    listener.onHandleDrag();
                    listener.onRightHandleChanged(right, duration);
                }
                break;
            // Up, cancel and any other action end the drag, and onHandleUp fires only if a handle
            // was held.
            default:
                if (dragging != 0) {
                    listener.onHandleUp();
                }
                dragging = 0;
                break;
        }
        // Redraws after every handled event; returning true keeps the rest of the gesture coming
        // to this view.
        invalidate();
        return true;
    }
}
