/*
 * getView binds item details through GridDrawer, then the thumbnail. A hit in the 80-entry LRU
 * cache shows at once; a miss queues a load on the executor through the callback and sets the
 * result on the UI thread. getHeaderId returns the item's headerId, which groups adjacent items
 * under one header showing dateText. setItems replaces the list and clears the cache.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.gallery.widget.stickygridheaders.StickyGridHeadersGridView;
import com.oblatix.sports.international.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Adapter of the album grid: one cell per GridItem, and a date header above each run of items
 * with the same headerId.
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersGridView.HeadersAdapter {
    /**
     * Shared static formatter; SimpleDateFormat keeps internal state, so call it from one thread
     * at a time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /** One grid cell: a file, or the first file of a burst/time-lapse group. */
    public static class GridItem extends FileItem {
        public boolean selected;
        public int status;
        public String dateText;
        /**
         * Adjacent items with equal values share one header; only equality of the value matters.
         */
        public int headerId;
        /** Files in the group this cell stands for. */
        public int itemCount;
        /** 9 burst, 10 time-lapse, 14 panorama. */
        public int shootMode;
        public boolean grouped;
        public int tagCount;
    }

    public interface StickyGridCallback {
        void onItemSelected(GridItem item);

        void onItemDeselected(GridItem item);

        Bitmap getThumbnail(GridItem item);
    }

    private final Activity activity;
    private final ThreadPoolExecutor executor;
    private final StickyGridCallback callback;
    /**
     * Keyed by item id and bounded by entry count (80 bitmaps), not bytes, since sizeOf is not
     * overridden.
     */
    private final LruCache<Long, Bitmap> thumbCache = new LruCache<Long, Bitmap>(80);
    private List<GridItem> items = new ArrayList<GridItem>();

    public StickyGridAdapter(Activity activity, ThreadPoolExecutor executor, StickyGridCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void setItems(List<GridItem> items) {
        // null becomes an empty list, and the cache is emptied so no thumbnail from the previous
        // list is shown.
        this.items = items != null ? items : new ArrayList<GridItem>();
        thumbCache.evictAll();
        notifyDataSetChanged();
    }

    /**
     * Select mode only redraws the cells; the adapter keeps no state of its own for it.
     */
    public void enterSelectMode() {
        notifyDataSetChanged();
    }

    public void exitSelectMode() {
        notifyDataSetChanged();
    }

    /** Redraws the cell of one item. */
    public void updateItem(GridItem item) {
        // Ignores item and redraws the whole grid.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The file id is used both as the row id and as the thumbnail cache key.
        return items.get(position).id;
    }

    @Override
    public long getHeaderId(int position) {
        return items.get(position).headerId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.gallery_grid_header, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text_header_title)).setText(items.get(position).dateText);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridDrawer.GridViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.gallery_grid_item, parent, false);
            holder = new GridDrawer.GridViewHolder();
            GridDrawer.initHolder(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridDrawer.GridViewHolder) convertView.getTag();
        }
        GridItem item = items.get(position);
        GridDrawer.bindItemDetail(holder, item, false);
        bindThumbnail(holder, item);
        return convertView;
    }

    private void bindThumbnail(final GridDrawer.GridViewHolder holder, final GridItem item) {
        // Tags the ImageView with its current item, so a late load for a recycled view can tell
        // that it is stale.
        holder.thumbnail.setTag(item);
        Bitmap bitmap = thumbCache.get(item.id);
        // Set even when null, which clears the bitmap left from a recycled cell while the load
        // runs.
        holder.thumbnail.setImageBitmap(bitmap);
        // No load is queued once the executor is shut down, and the cell stays blank.
        if (bitmap == null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor. A null result leaves the cell blank and is not cached,
                    // so the next bind tries again.
                    final Bitmap loaded = callback.getThumbnail(item);
                    if (loaded == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cached on the UI thread even when the cell has moved on, so
                            // scrolling back finds it.
                            thumbCache.put(item.id, loaded);
                            // Identity check against the tag: if the view now shows another item,
                            // its image is left alone.
                            if (holder.thumbnail.getTag() == item) {
                                holder.thumbnail.setImageBitmap(loaded);
                            }
                        }
                    });
                }
            });
        }
    }
}
