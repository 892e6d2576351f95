/*
 * Draws a gray full ring and, over it, a red arc that starts at the top and sweeps progress/max of
 * a full turn. Both setters post a redraw, so they can be called off the UI thread.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with progress / max (the car recorder's recording countdown).
 * setProgress is public because ObjectAnimator drives the "progress" property by reflection.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Clamped to 0..max; changing max later does not reclamp a stored progress.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the oval is inset by half of it so the
        // stroke stays inside the view: a 200 px square gives stroke 20 and an oval from 10 to
        // 190.
        float width = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(width);
        oval.set(width / 2, width / 2, getWidth() - width / 2, getHeight() - width / 2);
        paint.setColor(Color.GRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.RED);
        // At 25 of 100 the sweep is 90 degrees; a max of 0 draws no arc.
        canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
    }
}
