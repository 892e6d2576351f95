/*
 * Registers itself as the SeekBar's own change listener and forwards start and progress events to
 * a SeekListener until release clears it. Duration arrives in seconds and is stored as a max in
 * milliseconds. onDraw adds a thin mark for each tag second that falls within it.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player's seek bar: progress in ms over a duration set in seconds, with a mark at each
 * highlight tag (a second of the video).
 */
public class SeekbarWithTag extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface SeekListener {
        void onSeekStart(SeekbarWithTag bar);

        void onSeekProgress(SeekbarWithTag bar, int progress, boolean fromUser);
    }

    private SeekListener listener;
    private int[] tags = new int[0];
    private final Paint tagPaint = new Paint();

    public SeekbarWithTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        tagPaint.setColor(Color.YELLOW);
        // Setting another OnSeekBarChangeListener from outside would replace this one and cut off
        // the SeekListener.
        setOnSeekBarChangeListener(this);
    }

    public void setOnSeekBarWithTagChangeListener(SeekListener listener) {
        this.listener = listener;
    }

    /** The file being played; the bar shows no frames of it, so nothing is read. */
    public void setVideoFile(String path) {
    }

    public void setTags(int[] tags) {
        // Null becomes an empty array, so onDraw can always loop.
        this.tags = tags == null ? new int[0] : tags;
        invalidate();
    }

    public void setDuration(int seconds) {
        // 90 seconds become a max of 90000.
        setMax(seconds * 1000);
        invalidate();
    }

    public void release() {
        listener = null;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int tag : tags) {
            if (getMax() > 0 && tag * 1000 <= getMax()) {
                // Tag 30 on a 90000 max across 500 px of track lands one third of the way along,
                // about 167 px after the left padding; each mark is 4 px wide.
                float x = getPaddingLeft() + width * (tag * 1000f / getMax());
                canvas.drawRect(x - 2, 0, x + 2, getHeight(), tagPaint);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also called for programmatic changes, with fromUser false.
        if (listener != null) {
            listener.onSeekProgress(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStart(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
