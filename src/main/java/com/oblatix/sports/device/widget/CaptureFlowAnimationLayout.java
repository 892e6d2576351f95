/*
 * Shows a capture-status strip made of an icon, a background and a text label in one of three
 * states: a fading success tag, a plain message, or a looping frame animation with text. Each show
 * method first calls the overridden clearAnimation, which cancels a running success fade and
 * resets the icon's scale, then restores alpha and visibility before applying its own state. The
 * success fade runs an ObjectAnimator on the "params" property, so getParams and setParams must
 * keep that name for the animator to find them.
 */
package com.oblatix.sports.device.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.international.R;

public class CaptureFlowAnimationLayout extends LinearLayout {

    /**
     * Inflating with attachToRoot true returns this view itself, so root and this are the same
     * object.
     */
    private CaptureFlowAnimationLayout root;
    private Context context;

    private ImageView tagImage;
    private RelativeLayout tagBackground;
    private TextView tagText;
    private RelativeLayout dividerImage;
    /**
     * Property animated by the success fade; the visible changes come from the update listener,
     * not from this value.
     */
    private float params;
    // The running fade of showHighlightSuccess; any later show or hide cancels it.
    private ObjectAnimator successAnimator;


    public CaptureFlowAnimationLayout(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }


    public CaptureFlowAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(final Context context) {

        root = (CaptureFlowAnimationLayout) LayoutInflater.from(context).inflate(R.layout.capture_anim_layout, this, true);
        tagImage = (ImageView) root.findViewById(R.id.img_tag);
        tagBackground = (RelativeLayout) root.findViewById(R.id.layout_tag_bg);
        tagText = (TextView) root.findViewById(R.id.text_tag);
        dividerImage = (RelativeLayout) root.findViewById(R.id.divider_img);

    }


    /**
     * Animates from 1 to 0 over 1000 ms: at 0.5 the background alpha is 0.25, the icon scale 1.0
     * and text and icon alpha 0.5. At 0 the icon scale goes back to 1 and the whole layout is
     * hidden.
     */
    public void showHighlightSuccess() {
        clearAnimation();
        setVisibility(VISIBLE);
        dividerImage.setVisibility(VISIBLE);
        tagBackground.setBackgroundColor(getResources().getColor(R.color.white));
        tagText.setText(R.string.high_light_success);

        tagImage.clearAnimation();
        tagImage.setImageBitmap(null);
        tagImage.setImageResource(R.drawable.preview_tag_success);
        tagBackground.setAlpha(1f);
        // Kept in a field so the next show, hide or clearAnimation can cancel this fade.
        ObjectAnimator animator = ObjectAnimator.ofFloat(root, "params", 1, 0).setDuration(1000);
        successAnimator = animator;
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                Logger.debug("CaptureFlowAnimationLayout onAnimationUpdate", value + "");
                tagBackground.setAlpha(0.5f * value);
                tagImage.setScaleX(1.5f - value);
                tagImage.setScaleY(1.5f - value);
                tagText.setAlpha(value);
                tagImage.setAlpha(value);
                // A cancelled fade never delivers the end value 0, so this reset does not run and
                // clearAnimation resets the scale instead.
                if (value == 0) {
                    tagImage.setScaleX(1.f);
                    tagImage.setScaleY(1.f);
                    setVisibility(GONE);
                }
            }

        });

    }

    /**
     * Text only on a black background: the divider is hidden and the icon image is cleared.
     */
    public void showMessage(int tagTextResource) {
        clearAnimation();
        setVisibility(VISIBLE);
        dividerImage.setVisibility(GONE);
        tagBackground.setBackgroundColor(getResources().getColor(R.color.black));
        tagBackground.setAlpha(1f);
        tagImage.setAlpha(1.f);
        tagText.setAlpha(1.f);
        tagImage.clearAnimation();
        tagImage.setImageBitmap(null);
        tagText.setText(tagTextResource);

    }

    /**
     * The drawable from animResource must be an AnimationDrawable, since it is cast and started
     * right after being set.
     */
    public void showWorking(int animResource, int tagTextResource) {
        clearAnimation();
        setVisibility(VISIBLE);
        dividerImage.setVisibility(VISIBLE);
        tagBackground.setBackgroundColor(getResources().getColor(R.color.black));
        tagBackground.setAlpha(1f);
        tagImage.setAlpha(1.f);
        tagText.setAlpha(1.f);
        tagImage.clearAnimation();
        tagImage.setImageBitmap(null);
        tagImage.setImageResource(animResource);
        ((AnimationDrawable) tagImage.getDrawable()).start();
        tagText.setText(tagTextResource);

    }

    /**
     * Background alpha drops to 0 here; each show method sets it back to 1.
     */
    public void hide() {
        setVisibility(GONE);
        tagBackground.setAlpha(0f);
        tagImage.clearAnimation();
        tagImage.setImageBitmap(null);
        clearAnimation();
    }

    /**
     * Cancelling the success fade skips its last frame, so the icon scale is restored here before
     * the usual view and background animations are cleared.
     */
    @Override
    public void clearAnimation() {
        if (successAnimator != null) {
            successAnimator.cancel();
            tagImage.setScaleX(1.f);
            tagImage.setScaleY(1.f);
        }
        tagBackground.clearAnimation();
        super.clearAnimation();
    }


    /**
     * Read and written by ObjectAnimator through the "params" name; the value is only stored and
     * logged.
     */
    public float getParams() {
        return params;
    }

    public void setParams(float params) {
        Logger.debug("CaptureFlowAnimationLayout", params + "");
        this.params = params;
    }
}
