/*
 * Declares the tap listener and scale setter that both PhotoView and PhotoViewAttacher implement,
 * so the view can forward each call unchanged to its attacher.
 */
package com.oblatix.sports.gallery.widget.photoview;

/** What a zoomable photo view offers. */
public interface PhotoViewController {
    interface OnPhotoTapListener {
        /** A single tap; inside is true when it hit the picture. */
        void onPhotoTap(android.view.View view, boolean inside);
    }

    void setOnPhotoTapListener(OnPhotoTapListener listener);

    void setScale(float scale);
}
