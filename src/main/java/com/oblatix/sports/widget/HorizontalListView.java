/*
 * Holds one LinearLayout row inside the scroll view and fills it from the adapter, refilling on
 * each data change through a registered observer. A refill reuses existing children as convert
 * views and replaces those the adapter swaps. It rebinds each click to its position and drops
 * extra children.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row of the adapter's views; a tap on one reports it to the
 * OnItemSelectedListener, also when it is already the selected one.
 */
public class HorizontalListView extends HorizontalScrollView {
    private final LinearLayout row;
    private ListAdapter adapter;
    private AdapterView.OnItemSelectedListener listener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        // Detaching from the previous adapter stops its changes from refilling this row.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Clearing first keeps the previous adapter's views from being handed to the new one as
        // convert views.
        row.removeAllViews();
        fill();
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void fill() {
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Child i, if any, is offered back so the adapter can rebind it instead of inflating a
            // new view.
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            final View view = adapter.getView(i, old, row);
            if (view != old) {
                if (old != null) {
                    row.removeViewAt(i);
                }
                row.addView(view, i);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener is read at click time, so one set after the adapter still
                        // works; the parent passed is null.
                        listener.onItemSelected(null, view, position, adapter.getItemId(position));
                    }
                }
            });
        }
        // When the count shrinks, say from 5 to 3, the last two children are removed.
        while (row.getChildCount() > adapter.getCount()) {
            row.removeViewAt(row.getChildCount() - 1);
        }
    }
}
