/*
 * While locked, both touch hooks return false without calling into ViewPager, so the pager neither
 * takes touches from its pages nor turns pages on swipes. Unlocked, it behaves as a plain
 * ViewPager.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be locked. */
public class LockViewPager extends ViewPager {
    private boolean locked;

    public LockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }
}
