/*
 * Keeps a trim range in milliseconds over a strip whose thumbnails come from the listener on every
 * draw. initThumbnails must run first: it sets the slot count and the listener onDraw uses, and
 * resets the range to the whole video. Touches move whichever handle is nearer at the down event,
 * keep the range at least 1000 ms long and report pixels to the listener. The getters give the
 * chosen times.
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

/**
 * The trim strip: the video's thumbnails side by side, a start and an end handle that are dragged
 * to choose the range (at least one second), and the playback position.
 */
public class ClipVideoThumbnailsView extends View {

    public interface ThumbnailsListener {
        /** A handle moved to value out of width (pixels of the strip). */
        void onThumbnailScroll(int value, boolean startEdge, int width);

        Bitmap getThumbnail(int index);
    }

    private final Paint paint = new Paint();
    private ThumbnailsListener listener;
    private int count;
    private long durationMs, startMs, endMs, progressMs;
    private boolean draggingStart;

    public ClipVideoThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initThumbnails(int count, int durationSec, ThumbnailsListener listener) {
        this.count = count;
        this.listener = listener;
        durationMs = durationSec * 1000L;
        startMs = 0;
        endMs = durationMs;
        invalidate();
    }

    public long getmEditStartTime() {
        return startMs;
    }

    public long getmEditEndTime() {
        return endMs;
    }

    public long getmEditTime() {
        return endMs - startMs;
    }

    public void setProgress(long ms, boolean playing) {
        progressMs = ms;
        invalidate();
    }

    private int x(long ms) {
        // Converts milliseconds to pixels; max(durationMs, 1) keeps a zero duration from dividing
        // by zero.
        return (int) (ms * getWidth() / Math.max(durationMs, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < count; i++) {
            // Asked anew for each slot on every draw, so thumbnails that arrive later show up at
            // the next invalidate. Null or recycled ones leave their slot empty. Before
            // initThumbnails, count is 0, so the still-null listener is never called.
            Bitmap bitmap = listener.getThumbnail(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, new Rect(i * w / count, 0, (i + 1) * w / count, h), null);
            }
        }
        paint.setColor(0xAA000000);
        canvas.drawRect(0, 0, x(startMs), h, paint);
        canvas.drawRect(x(endMs), 0, w, h, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(x(startMs), 0, x(startMs) + 8, h, paint);
        canvas.drawRect(x(endMs) - 8, 0, x(endMs), h, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(x(progressMs) - 1, 0, x(progressMs) + 1, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        if (!isEnabled() || listener == null || w == 0) {
            return false;
        }
        // Touch x in pixels, clamped to the strip.
        int value = (int) Math.max(0, Math.min(w, event.getX()));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The handle nearer the down point is kept for the whole gesture; at equal distance
            // the end handle is taken.
            draggingStart = Math.abs(value - x(startMs)) < Math.abs(value - x(endMs));
        }
        // Stops 1000 ms short of the other handle. Example: 10 s over 500 px with the end at 8 s
        // (x 400) lets the start go no further than x(7000) = 350.
        value = draggingStart ? Math.min(value, x(endMs - 1000)) : Math.max(value, x(startMs + 1000));
        if (draggingStart) {
            // Pixels go back to ms by integer division, so one pixel is durationMs / w ms, which
            // is 20 ms in the example above.
            startMs = value * durationMs / w;
        } else {
            endMs = value * durationMs / w;
        }
        // Reported in pixels together with the strip width, so the listener can scale the value to
        // its own units.
        listener.onThumbnailScroll(value, draggingStart, w);
        invalidate();
        return true;
    }
}
