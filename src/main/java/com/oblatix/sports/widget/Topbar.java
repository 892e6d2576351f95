/*
 * Inflates the topbar layout into itself and routes clicks: the back view goes to
 * onTopbarLeftClick and both right views go to onTopbarRightClick. Without a listener nothing is
 * reported. Through its setters the right side shows either its text or its image, never both. The
 * show, hide, enable and disable methods toggle the left, right and progress views.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.international.R;

/**
 * Title bar of the screens: a back button on the left, the title, and a right button that shows
 * either a text or an image, with a progress indicator beside it.
 */
public class Topbar extends RelativeLayout implements View.OnClickListener {

    public interface TopbarListener {
        void onTopbarLeftClick();

        void onTopbarRightClick();
    }

    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightText;
    private final ImageView rightImage;
    private final View progress;
    private TopbarListener listener;

    public Topbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.topbar, this, true);
        leftView = (TextView) findViewById(R.id.text_back);
        titleView = (TextView) findViewById(R.id.title);
        rightText = (TextView) findViewById(R.id.text_select);
        rightImage = (ImageView) findViewById(R.id.image_share);
        progress = findViewById(R.id.progressbar);
        // A background set in the layout attributes is kept; only a missing one gets the dark
        // default.
        if (getBackground() == null) {
            setBackgroundResource(R.color.dark_backgroud);
        }
        leftView.setOnClickListener(this);
        rightText.setOnClickListener(this);
        rightImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == leftView) {
            listener.onTopbarLeftClick();
        } else {
            listener.onTopbarRightClick();
        }
    }

    public void setOnTopbarClickListener(TopbarListener listener) {
        this.listener = listener;
    }

    /** Back to the plain state: back button, title, no right button. */
    public void init() {
        // Title, texts and enabled state are left as they were.
        showLeft();
        hideRight();
        hideProgress();
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setRightText(int resId) {
        rightText.setText(resId);
        rightText.setVisibility(VISIBLE);
        rightImage.setVisibility(GONE);
    }

    public void setRightImage(int resId) {
        rightImage.setImageResource(resId);
        rightImage.setVisibility(VISIBLE);
        rightText.setVisibility(GONE);
    }

    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    public void setRightTextColor(ColorStateList colors) {
        rightText.setTextColor(colors);
    }

    public void showLeft() {
        leftView.setVisibility(VISIBLE);
    }

    public void hideLeft() {
        // INVISIBLE rather than GONE keeps the back view's space, so the rest of the bar does not
        // shift.
        leftView.setVisibility(INVISIBLE);
    }

    /**
     * Picks the image whenever it holds a drawable, even if text was set more recently; otherwise
     * it picks the text.
     */
    public void showRight() {
        (rightImage.getDrawable() != null ? rightImage : rightText).setVisibility(VISIBLE);
    }

    public void hideRight() {
        // Both go GONE, so their space is freed.
        rightText.setVisibility(GONE);
        rightImage.setVisibility(GONE);
    }

    public void hideButtons() {
        hideLeft();
        hideRight();
    }

    public void enableRight() {
        // Both right views are toggled, whichever one is visible.
        rightText.setEnabled(true);
        rightImage.setEnabled(true);
    }

    public void disableRight() {
        rightText.setEnabled(false);
        rightImage.setEnabled(false);
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }
}
