/*
 * Lays out a fixed row of five text labels side by side and scrolls the row so the selected one
 * sits in the middle. onMeasure measures each child and attaches the click handler and any stored
 * touch listener, and onLayout records each child's width and left offset, then reapplies the
 * selection. setSelected starts a Scroller animation that computeScroll advances frame by frame
 * and restyles the labels. Clicks only report the child index to ModeClickListener; the selection
 * changes when setSelected is called.
 */
package com.oblatix.sports.device.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.international.R;

import java.util.ArrayList;

/**
 * 抓拍模式下方的 可滑动的按钮
 */
public class CaptureModeLayout extends ViewGroup implements View.OnClickListener {

    private ArrayList<ModeInfo> modeList;
    /**
     * Filled by onLayout; setSelected reads them for the scroll target, so before the first layout
     * they are still zero.
     */
    private int widths[] = new int[5];
    private int offsets[] = new int[5];
    /**
     * The five labels are created once in the constructor; setModeInfo only changes their text.
     */
    private TextView[] modeViews = new TextView[5];
    private int selected = 0;

    /**
     * Sizes in sp, the unit TextView.setTextSize(float) uses.
     */
    private int unselectedTextSize = 15;
    private int selectedTextSize = 20;

    private ModeClickListener listener = null;
    private OnTouchListener touchListener = null;

    public static class ModeInfo {

        public String key = null;
        public int iconResId = 0;
        public String description = null;
        public int textResId = 0;
        public int flags = 0;

        public ModeInfo(String key, int iconResId, String description,
                        int textResId, int flags) {
            this.key = key;
            this.iconResId = iconResId;
            this.description = description;
            this.textResId = textResId;
            this.flags = flags;
        }

    }

    public interface ModeClickListener {

        public void onModeClicked(int index);
    }

    /**
     * Each label gets 4 dp of side padding, centred white text at 15 sp, wrap-content width and
     * full height.
     */
    public CaptureModeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        scroller = new Scroller(context);

        final LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final int deltaWidth = Util.dpToPx(context, 4);
        for (int i = 0; i < modeViews.length; i++) {
            modeViews[i] = new TextView(context);

            modeViews[i].setPadding(deltaWidth, 0, deltaWidth, 0);
            modeViews[i].setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            modeViews[i].setTextColor(0xFFFFFFFF);
            modeViews[i].setTextSize(15);

            addView(modeViews[i], params);
        }
    }

    /**
     * Matches by identity; -1 for a view that is not a child.
     */
    private int findChildIndex(View v) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child == v)
                return i;
        }
        return -1;
    }

    /**
     * Stops the Scroller and jumps to its current position so an interrupted scroll does not stop
     * between frames; the flag is cleared either way.
     */
    private void finishScroll() {
        if (scrolling) {
            scroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
        }
        scrolling = false;
    }

    /**
     * Starts a 500 ms scroll from the current position; a zero distance ends any running scroll
     * instead.
     */
    void smoothScrollTo(int x, int y, int velocity) {

        int sx = getScrollX();
        int sy = getScrollY();

        int dx = x - sx;
        int dy = y - sy;
        if (dx == 0 && dy == 0) {
            finishScroll();
        } else {
            scrolling = true;
            scroller.startScroll(sx, sy, dx, dy, 500);
            invalidate();
        }
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Runs during drawing after invalidate; each call moves to the Scroller's next position and
     * invalidates again until it finishes, when finishScroll clears the flag.
     */
    @Override
    public void computeScroll() {
        if (scroller.isFinished() || !scroller.computeScrollOffset()) {
            finishScroll();
            return;
        }

        int oldX = getScrollX();
        int oldY = getScrollY();
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();

        if (oldX != x || oldY != y) {
            scrollTo(x, y);
        }

        invalidate();
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Only reports the index; the listener decides whether to call setSelected.
     */
    public void onClick(final View v) {
        int position = findChildIndex(v);

        if (position < 0)
            return;

        if (listener != null)
            listener.onModeClicked(position);
    }

    /**
     * Places children left to right with 20 dp gaps from the top edge, ignoring the given bounds;
     * e.g. widths 60, 80 and 70 px with a 40 px gap give offsets 0, 100 and 220.
     */
    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        int width;
        int height;

        int count = getChildCount();

        int left = 0;
        width = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            widths[i] = child.getMeasuredWidth();
            width += child.getMeasuredWidth();
        }

        int size = GalleryUtils.dpToPixel(20);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            height = child.getMeasuredHeight();
            if (i == 0) {
                left = 0;
            } else {
                left += size;
                left += widths[i - 1];
            }

            offsets[i] = left;
            child.layout(left, 0, left + widths[i], height);
        }

        // Recomputes the centring scroll now that widths and offsets match the latest measurement.
        setSelected(selected);
    }

    /**
     * Takes the size given by the parent; when that height is 0 it uses the first non-zero
     * measured child height. Listeners are attached here, so children get the click and touch
     * handlers on each measure pass.
     */
    @Override
    protected void onMeasure(final int widthMetrics, final int heightMetrics) {
        int width = MeasureSpec.getSize(widthMetrics);
        int height = MeasureSpec.getSize(heightMetrics);

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMetrics, heightMetrics);

            if (height == 0)
                height = child.getMeasuredHeight();

            child.setOnClickListener(this);
            if (touchListener != null) {
                child.setOnTouchListener(touchListener);
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Ignores null or empty lists; entry i sets label i's text, so the list may hold at most five
     * entries, and labels past its end keep their text.
     */
    public void setModeInfo(final ArrayList<ModeInfo> modeInfos) {
        if (modeInfos == null || modeInfos.size() <= 0)
            return;

        modeList = modeInfos;
        for (int i = 0; i < modeInfos.size(); i++) {
            modeViews[i].setText(modeInfos.get(i).textResId);
        }
    }

    public void setOnModeClickedListener(final ModeClickListener l) {
        listener = l;
    }

    /**
     * Stores the listener so onMeasure can reapply it, and sets it on this view and each current
     * child.
     */
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);

        touchListener = l;
        int childNum = getChildCount();
        for (int i = 0; i < childNum; i++) {
            TextView child = (TextView) getChildAt(i);
            child.setOnTouchListener(touchListener);
        }
    }

    /**
     * True from startScroll until finishScroll runs.
     */
    private boolean scrolling;
    private Scroller scroller;

    /**
     * Target x is the child's offset minus half the spare width, which centres it: view width 400
     * with an 80 px child at offset 220 gives 220 - (320 >> 1) = 60. The index must be 0 to 4
     * because it indexes the fixed arrays; the selected label then gets 20 sp in the mode colour
     * and the rest 15 sp in white.
     */
    public void setSelected(final int index) {

        final int childCount = getChildCount();
        selected = index;

        int endX = getWidth();
        int size = endX - widths[selected];

        int newX = offsets[index] - (size >> 1);

        smoothScrollTo(newX, 0, 0);

        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) getChildAt(i);
            if (i == selected) {
                child.setTextSize(selectedTextSize);
                child.setTextColor(getResources().getColor(R.color.camera_mode_select_color));

            } else {
                child.setTextSize(unselectedTextSize);
                child.setTextColor(0xFFFFFFFF);
            }
        }
    }
}
