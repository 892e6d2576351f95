/*
 * Turns the raw touches of an ImageView into single and double taps. onTouch feeds every event to
 * a GestureDetector, which calls back the tap methods here. A confirmed single tap goes to the
 * registered listener, and a double tap toggles the view's own scale between 1 and 2.
 */
package com.oblatix.sports.gallery.widget.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Gives an ImageView tap handling and double-tap zoom. */
public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener
        implements PhotoViewController, View.OnTouchListener {
    private final ImageView view;
    private final GestureDetector detector;
    private OnPhotoTapListener listener;

    public PhotoViewAttacher(ImageView view) {
        this.view = view;
        detector = new GestureDetector(view.getContext(), this);
        view.setOnTouchListener(this);
    }

    @Override
    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.listener = listener;
    }

    @Override
    public void setScale(float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
            // inside is true whenever the view has a drawable, whatever spot was tapped.
            listener.onPhotoTap(view, view.getDrawable() != null);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Any scale above 1 counts as zoomed and goes back to 1; 1 or less becomes 2, so repeated
        // double taps go 1 → 2 → 1.
        setScale(view.getScaleX() > 1f ? 1f : 2f);
        return true;
    }
}
