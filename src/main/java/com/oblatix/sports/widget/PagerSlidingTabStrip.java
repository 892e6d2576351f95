/*
 * Builds one equally wide tab per adapter page and takes over the pager's page-change listener,
 * forwarding every event to an optional delegate. Scroll callbacks store the current page and
 * offset and redraw, so the indicator slides between tabs. Selecting a page also restyles the tabs
 * and marks the chosen one selected. A tab click moves the pager to the page index held in its
 * tag. setViewPager needs the pager's adapter already set.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblatix.sports.international.R;

/**
 * Row of tabs over a ViewPager: one tab per page (the adapter's icon when it is an IconProvider,
 * otherwise its page title), an indicator under the current tab and dividers between tabs.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public interface IconProvider {
        int getPageIconResId(int position);
    }

    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    /**
     * Left page of the visible area while scrolling; offset is how far the next page has moved in,
     * from 0 to 1.
     */
    private int current;
    private float offset;
    private int textSize = 14;
    private int textColor = Color.BLACK;
    private int dividerColor = 0x1A000000;
    private int indicatorColor = Color.GRAY;
    private int indicatorHeight;
    private int indicatorPadding;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this the dividers and indicator would
        // never be painted.
        setWillNotDraw(false);
        // Three density-independent pixels converted to pixels: at density 2.0 the indicator is 6
        // px high.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // This replaces any listener the pager had, so other code must listen through this strip's
        // setOnPageChangeListener.
        pager.setOnPageChangeListener(this);
        current = pager.getCurrentItem();
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.top_sliding_tab_item, this, false);
            if (adapter instanceof IconProvider) {
                ((ImageView) tab.findViewById(R.id.icon_only)).setImageResource(((IconProvider) adapter).getPageIconResId(i));
            } else {
                ((TextView) tab.findViewById(R.id.title)).setText(adapter.getPageTitle(i));
            }
            tab.setTag(i);
            tab.setOnClickListener(this);
            // A zero width with weight 1 splits the strip equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == current);
            // Every tab is searched for the title view, icon tabs included, so the tab layout must
            // contain it even when only the icon is used.
            TextView title = (TextView) tab.findViewById(R.id.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            title.setTextColor(textColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        paint.setColor(dividerColor);
        for (int i = 0; i < count - 1; i++) {
            int x = getChildAt(i).getRight();
            // Each divider is one pixel wide and spans the middle half of the height: for 48 px,
            // from 12 to 36.
            canvas.drawRect(x, height / 4, x + 1, height - height / 4, paint);
        }
        // Clamped, so a current index past the last tab still draws under the last one.
        View tab = getChildAt(Math.min(current, count - 1));
        float left = tab.getLeft();
        float right = tab.getRight();
        if (offset > 0 && current < count - 1) {
            View next = getChildAt(current + 1);
            // Current 1 at offset 0.25, with tab 1 from 100 to 200 and tab 2 from 200 to 300,
            // gives an indicator from 125 to 225 before padding.
            left += offset * (next.getLeft() - left);
            right += offset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left + indicatorPadding, height - indicatorHeight, right - indicatorPadding, height, paint);
    }

    @Override
    public void onClick(View v) {
        pager.setCurrentItem((Integer) v.getTag());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only redraws, so the selected state of the tabs changes only in onPageSelected.
        current = position;
        offset = positionOffset;
        invalidate();
        if (delegate != null) {
            delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        offset = 0;
        updateTabs();
        if (delegate != null) {
            delegate.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (delegate != null) {
            delegate.onPageScrollStateChanged(state);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setTextSize(int sp) {
        textSize = sp;
        // Restyles tabs already built; before setViewPager it only stores the value, which
        // setViewPager then applies.
        updateTabs();
    }

    public void setTextColorResource(int resId) {
        textColor = getResources().getColor(resId);
        updateTabs();
    }

    /** Per-tab message counts; the album passes none, and no tab shows a badge. */
    public void setMessageCount(int[] counts) {
    }

    public void setDividerColorResource(int resId) {
        dividerColor = getResources().getColor(resId);
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setIndicatorPadding(int px) {
        indicatorPadding = px;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = getResources().getColor(resId);
        invalidate();
    }
}
