/*
 * Lays a headers adapter out on a GridView by wrapping it. HeadersWrapper expands the delegate's
 * items into a flat list of cells (header, header filler, item, item filler) so that each header
 * owns a whole row. For each cell it keeps the kind and the delegate position the cell stands for.
 * The click listeners are wrapped to drop non-item cells and to turn grid positions back into
 * delegate positions through those lists. build divides by columns, so setNumColumns must have run
 * before setAdapter and before any data change.
 */
package com.oblatix.sports.gallery.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid whose items are grouped under headers: a header starts each run of items with the same
 * header id and takes a row of its own. Click listeners get the adapter's item positions.
 */
public class StickyGridHeadersGridView extends GridView {

    /** Items, each with the id and the view of its header. */
    public interface HeadersAdapter extends ListAdapter {
        long getHeaderId(int position);

        View getHeaderView(int position, View convertView, ViewGroup parent);
    }

    /**
     * Cell kinds stored in HeadersWrapper.kinds. Only ITEM cells are enabled, and only ITEM and
     * HEADER cells are drawn visible.
     */
    private static final int ITEM = 0, HEADER = 1, HEADER_FILLER = 2, ITEM_FILLER = 3;
    /**
     * Clamped to at least 1 so the padding loops in build never divide by zero; GridView itself
     * still receives the value as given.
     */
    private int columns;
    private HeadersWrapper wrapper;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        columns = Math.max(numColumns, 1);
        super.setNumColumns(numColumns);
    }

    public void setStickyHeaderIsTranscluent(boolean translucent) {
        // Headers scroll with the grid here, so there is no pinned header to draw translucent.
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The cast requires the adapter to implement HeadersAdapter, and a plain ListAdapter
        // throws ClassCastException. From here on the grid sees only the wrapper.
        wrapper = new HeadersWrapper((HeadersAdapter) adapter);
        super.setAdapter(wrapper);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // GridView positions index the wrapper's cells. Only ITEM cells reach the
                // listener, with the delegate position in place of the cell index. The id is the
                // wrapper's getItemId, which for an item is the delegate's own id.
                if (wrapper.kinds.get(position) == ITEM) {
                    listener.onItemClick(parent, view, wrapper.positions.get(position), id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // A non-item cell reports the long click as handled without ever calling the
                // listener.
                return wrapper.kinds.get(position) != ITEM
                        || listener.onItemLongClick(parent, view, wrapper.positions.get(position), id);
            }
        });
    }

    /**
     * The grid's cells: a header, then empty cells to the end of its row, then the items, then
     * empty cells to the end of their last row. GridView takes a row's height from its last cell,
     * so an empty cell is an invisible copy of its row's header or item.
     */
    private class HeadersWrapper extends BaseAdapter {
        final HeadersAdapter delegate;
        /**
         * Parallel lists indexed by grid position. kinds holds the cell kind, and positions holds
         * the delegate position whose view or header that cell draws.
         */
        final List<Integer> kinds = new ArrayList<Integer>();
        final List<Integer> positions = new ArrayList<Integer>();

        HeadersWrapper(HeadersAdapter delegate) {
            this.delegate = delegate;
            // On a data change the cell lists are rebuilt before the grid is notified, so the grid
            // never reads new counts against the old layout.
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    build();
                    notifyDataSetChanged();
                }
            });
            build();
        }

        private void add(int kind, int position) {
            kinds.add(kind);
            positions.add(position);
        }

        /**
         * Example with 3 columns and items with header ids A, A, B: HEADER 0, two HEADER_FILLER 0,
         * ITEM 0, ITEM 1, ITEM_FILLER 1, HEADER 2, two HEADER_FILLER 2, ITEM 2, two ITEM_FILLER 2.
         * That is 12 cells in 4 rows.
         */
        void build() {
            kinds.clear();
            positions.clear();
            for (int i = 0; i < delegate.getCount(); i++) {
                // A header starts at the first item and wherever the id differs from the previous
                // item's. Ids are compared only with that neighbour, so equal ids that are not
                // adjacent get separate headers.
                if (i == 0 || delegate.getHeaderId(i) != delegate.getHeaderId(i - 1)) {
                    // Pads the previous group's last row so the header starts a fresh row. These
                    // fillers copy item i - 1, a view from that same row. At i 0 the size is 0, so
                    // nothing is added.
                    while (kinds.size() % columns != 0) {
                        add(ITEM_FILLER, i - 1);
                    }
                    add(HEADER, i);
                    // Fills the rest of the header's own row; with one column nothing is added.
                    while (kinds.size() % columns != 0) {
                        add(HEADER_FILLER, i);
                    }
                }
                add(ITEM, i);
            }
            // Pads the final row. For an empty delegate the size is 0, so no filler with position
            // -1 is added.
            while (kinds.size() % columns != 0) {
                add(ITEM_FILLER, delegate.getCount() - 1);
            }
        }

        @Override
        public int getCount() {
            return kinds.size();
        }

        @Override
        public Object getItem(int position) {
            // Only ITEM cells map to delegate data; headers and fillers give null here and an id
            // of -1 below.
            return kinds.get(position) == ITEM ? delegate.getItem(positions.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return kinds.get(position) == ITEM ? delegate.getItemId(positions.get(position)) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // false makes the grid ask isEnabled for each cell, so headers and fillers cannot be
            // selected or clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds.get(position) == ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycling apart, so a recycled header view only goes back to
            // getHeaderView and an item view only to getView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = kinds.get(position);
            // Type 1 covers headers and header fillers; type 0 covers items and item fillers.
            return kind == HEADER || kind == HEADER_FILLER ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = kinds.get(position);
            // A filler takes the real view of the position it copies, so the last cell of its row
            // measures to the same height as the rest.
            View view = getItemViewType(position) == 1
                    ? delegate.getHeaderView(positions.get(position), convertView, parent)
                    : delegate.getView(positions.get(position), convertView, parent);
            // Set on every call because a recycled view may have been a filler before. INVISIBLE
            // keeps the cell's space, unlike GONE.
            view.setVisibility(kind == ITEM || kind == HEADER ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
