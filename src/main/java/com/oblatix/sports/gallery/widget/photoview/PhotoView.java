/*
 * Wraps an ImageView around a PhotoViewAttacher, which takes over its touch handling. Both
 * controller methods only pass the call through to the attacher.
 */
package com.oblatix.sports.gallery.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that reports taps and zooms on double tap. */
public class PhotoView extends ImageView implements PhotoViewController {
    private final PhotoViewAttacher attacher;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attacher installs itself as this view's touch listener, so a later
        // setOnTouchListener call on the view would replace it and end tap handling.
        attacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    @Override
    public void setScale(float scale) {
        attacher.setScale(scale);
    }
}
