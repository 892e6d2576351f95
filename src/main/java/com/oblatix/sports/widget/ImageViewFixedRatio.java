/*
 * Measures with the width spec in both directions, so the height gets the same constraint as the
 * width and the view comes out square.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A square grid thumbnail: as high as it is wide. */
public class ImageViewFixedRatio extends ImageView {
    public ImageViewFixedRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
