/*
 * Lets the ImageView measure normally. Unless the height is fixed exactly, it then sets the height
 * to the width times the drawable's height over its width, and FIT_XY stretches the picture into
 * that box.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills its width and takes the height that keeps the picture's proportions.
 */
public class ImageViewFitW extends ImageView {

    public ImageViewFitW(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable d = getDrawable();
        // Drawables without an intrinsic width keep the default measurement, which also avoids
        // dividing by zero.
        if (d != null && d.getIntrinsicWidth() > 0
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth();
            // Width 1080 with a 400x300 picture gives height 810.
            setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
        }
    }
}
