/*
 * Watches the visible window area of an activity and reports when its width or height changes. The
 * constructor hooks a global-layout callback onto the first child of the activity's content frame,
 * so each layout pass runs checkSizeChange. That method measures the visible display frame and
 * compares it with the last stored size. The first pass only records a baseline, and later passes
 * notify the listener with both the new and old sizes whenever either dimension differs.
 */
package com.oblatix.sports.common;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 监听窗体大小变化
 *
 */

public class WindowSizeWatcher {

    public interface SizeChangeListener {
        /**
         * @param width 新的宽度
         * @param height 新的高度
         * @param oldWidth 旧的宽度
         * @param oldHeight 旧的高度
         */
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    private View contentView = null;

    private Point lastSize = null;

    private SizeChangeListener listener = null;

    public WindowSizeWatcher(Activity activity, SizeChangeListener listener) {
        this.listener = listener;

        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The content frame must already hold a child, so this has to be built after the
        // activity's layout is set.
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                checkSizeChange();
            }
        });
    }

    private void checkSizeChange() {
        Point size = measureWindowSize();
        // No callback on the first layout, since there is no previous size to compare against.
        if (lastSize == null) {
            lastSize = size;
        } else {
            if (size.x != lastSize.x || size.y != lastSize.y) {
                if (listener != null) {
                    listener.onSizeChanged(size.x, size.y, lastSize.x, lastSize.y);
                }
                // The stored size moves only on a real change, so repeated layouts at the same
                // size stay silent.
                lastSize = size;
            }
        }
    }

    // size of the visible part of the window
    private Point measureWindowSize() {
        Point point = new Point();

        Rect rect = new Rect();
        // The visible display frame leaves out areas covered by system windows. A soft keyboard
        // taking the height from 1800 to 1000 is therefore reported as onSizeChanged(w, 1000, w,
        // 1800).
        contentView.getWindowVisibleDisplayFrame(rect);
        point.x = rect.width();
        point.y = rect.height();
        return point;
    }

}
