/*
 * Shows the items of one capture group as a grid inside CameraAlbum, with a selection mode for
 * download and delete. setQueryArgs must run before the view is created, because onCreateView and
 * onFragmentChanged fetch items with queryArg1 and queryArg2. Thumbnails load on uiExecutor and
 * are kept in an 80-entry cache keyed by item id; a view tag lets late results be discarded. In
 * selection mode a tap toggles an item and updates the count; otherwise it opens PhotoViewFragment
 * at that position, and a long press enters selection. Topbar and bottom-bar changes all go
 * through the album activity.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.oblatix.sports.common.Util;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.GridDrawer;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.ImageViewFixedRatio;

import java.util.Iterator;

public class BurstGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Chooses the title shown outside selection mode: 10 and 14 pick their own strings, and any
     * other value shows the continuous-shot title.
     */
    private int captureMode = 0;

    private GridView gridView = null;

    private CameraAlbum album;

    private LayoutInflater inflater = null;

    private ColorDrawable emptyDrawable;

    private GridAdapter gridAdapter;

    /**
     * Passed unchanged to listener.getItems and to PhotoViewFragment to name the group shown here.
     */
    private int queryArg1 = 0;
    private int queryArg2 = 0;

    /**
     * LruCache counts entries by default, so at most 80 bitmaps are kept and the least recently
     * used one is dropped first.
     */
    private android.support.v4.util.LruCache<Long, Bitmap> thumbCache = new android.support.v4.util.LruCache<Long, Bitmap>(80);

    @Override
    public void loadData() {

    }

    @Override
    public void resetSelection() {

        super.resetSelection();

        if (!listener.isActive(this)) { // 判断是否激活当前fragment；
            return;
        }

        listener.setLoading(false);

        final Iterator<StickyGridAdapter.GridItem> iter = items.iterator();
        StickyGridAdapter.GridItem item;
        while (iter.hasNext()) {
            item = iter.next();
            item.selected = false;
        }

        gridAdapter.notifyDataSetChanged();
        album.setTopbarRightImage(R.drawable.icn_select05_normal);
        album.setTopbarLeftMode(0);
        notifySelectionChanged();
        final ColorStateList csl = (ColorStateList) getResources().getColorStateList(
                R.color.buton_text_color);
        album.setTopbarRightTextColors(csl);
    }

    @Override
    public void enterSelection() {

        super.enterSelection();

        if (!listener.isActive(this)) { // 判断fragment是否处于激活状态；
            return;
        }
        album.setTopbarRightImage(R.drawable.icn_select05_hover);
        album.setBottomLeftVisibility(View.VISIBLE);
        album.setTopbarLeftMode(4);
        listener.setLoading(true);
        notifySelectionChanged();
        album.setTopbarRightTextColor(getResources().getColor(R.color.text_color_select1));
    }

    @Override
    public void refreshView() {

        if (isSelecting()) { // 判断当前fragment是否处于编辑状态；
            resetSelection();
        } else {
            enterSelection();
        }
    }

    @Override
    public void notifySelectionChanged() {

        if (isSelecting()) {
            int size = getSelectedSize();
            String str = null;
            if (size > 0) {
                str = String.format(getString(R.string.selcet_count), size);
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
            } else {
                str = getString(R.string.click_to_choose);
                album.setBottomLeftEnabled(false);
                album.setBottomRightEnabled(false);
            }
            listener.showFragment(this, str);
        } else {
            String str = null;
            if (captureMode == 10) {
                str = getString(R.string.mode_delay_shot);
            } else if (captureMode == 14) {
                str = getString(R.string.mode_picture_record);
            } else {
                str = getString(R.string.mode_coninous_shot);
            }
            listener.showFragment(this, str);
        }

    }

    @Override
    public void onThumbnailLoaded() {

        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.burst_grid, null);

        emptyDrawable = new ColorDrawable(activity.getResources().getColor(
                R.color.empty_thumbnail));
        this.inflater = inflater;

        gridView = (GridView) view.findViewById(R.id.grid_burst);

        // Rounds the spacing up to a multiple of 4 px; for example, 3 px gives 3 + 4 - 3 = 4, 6 px
        // gives 8, and 4 px stays 4.
        int spacing = Util.dpToPx(activity, 1.0F);
        int little = spacing % 4;
        spacing = little == 0 ? spacing : spacing + 4 - little;// 将间隔向上取整为4的整数倍；
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);

        // Pending thumbnail loads are cleared before the item list is replaced.
        clearLoadQueue();
        items = listener.getItems(queryArg1, queryArg2);
        loadThumbnails();

        gridAdapter = new GridAdapter();

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onDataReady() {

        if (selectedItems.size() < 1) {
            return;
        }
        album.prepareDownloadWithChoice(selectedItems, false);
    }

    public void setQueryArgs(int arg1, int arg2, int mode) {

        queryArg1 = arg1;
        queryArg2 = arg2;
        captureMode = mode;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        album = (CameraAlbum) activity;
    }

    @Override
    public void onFragmentChanged(final BaseFragment fragment, final boolean visible) {

        activity.runOnUiThread(new Runnable() { // 界面更新全部在UI线程中执行；

                    @Override
                    public void run() {

                        if (visible) { // 如果当前fragment可见；

                            clearLoadQueue(); // 清除异步线程操作；

                            items = listener.getItems(queryArg1, queryArg2); // 取得当前fragment内容；

                            if (isSelecting()) { // 判断之前fragment是否处于编辑状态；
                                restoreSelection(items);
                            }

                        }

                        if (items == null || items.size() <= 0) {
                            onClear();
                        } else {
                            loadThumbnails(); // 取得当前fragment下每个GridItem的缩略图；
                            gridAdapter.notifyDataSetChanged(); // 更新视图信息（包含选中状态）；
                        }

                    }
                });
    }

    @Override
    public void onRefresh() {

        final int selectSize = getSelectedSize();

        if (selectSize < 1) {
            return;
        }

        activity.getString(R.string.delete_the_file);
        String msg = String.format(activity.getString(R.string.delete_the_multi_file), selectSize);

        album.deleteFiles(selectedItems, msg);
    }

    @Override
    public void onClear() {

        if (isSelecting()) {
            resetSelection();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Drops queued thumbnail loads once the fragment is no longer visible.
        clearLoadQueue();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {

        final StickyGridAdapter.GridItem item = items.get(position);
        if (item == null) {
            return;
        }

        // In selection mode a tap flips the item's flag, updates the selected set and count, and
        // redraws only the tapped cell.
        if (isSelecting()) {// 处于编辑状态，点击为选择添加item；

            item.selected = item.selected ? false : true; // 反转当前item的选中状态；
            if (item.selected) {
                selectItem(item); // 选中当前item；
            } else {
                deselectItem(item); // 取消选中；
            }

            notifySelectionChanged();
            bindItem(view, position);
        } else {// 非编辑状态下，点击预览当前item；

            album.setBottomLeftEnabled(true);
            album.setBottomRightEnabled(true);
            // The photo viewer shares this fragment's executors and item list and replaces the
            // frame on the back stack, so Back returns to this grid.
            PhotoViewFragment photoViewFragment = new PhotoViewFragment();
            photoViewFragment.setExecutors(uiExecutor, workExecutor);
            photoViewFragment.setItems(items);
            photoViewFragment.setPosition(position, queryArg1, queryArg2);
            getFragmentManager().beginTransaction().replace(R.id.empty_frame, photoViewFragment).addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {

        final StickyGridAdapter.GridItem item = items.get(position);
        // Returning true consumes the long press so no click follows; in selection mode a long
        // press does nothing.
        if (item == null || isSelecting()) {// 如果当前为编辑状态，则不响应长按；返回值用于拦截onItemClick事件；
            return true;
        }
        // Enters selection with the long-pressed item already selected and redrawn.
        enterSelection(); // 进入当前fragment编辑状态；
        item.selected = true; // 选中长按的item；
        bindItem(view, position); // 刷新当前item的视图；
        selectItem(item); // 选中当前长按的item；

        listener.setLoading(true);
        notifySelectionChanged(); // 显示当前fragment下所选定的item个数；
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Restarts thumbnail loading and restores the topbar for whichever mode the fragment was
        // left in.
        clearLoadQueue();
        loadThumbnails();
        listener.setLoading(isSelecting());

        if (isSelecting()) { // 当前fragment恢复到编辑状态；
            album.setTopbarRightImage(R.drawable.icn_select05_hover); // 恢复全选/选择图标；
            album.setTopbarLeftMode(4);
        } else {
            album.setTopbarRightImage(R.drawable.icn_select05_normal);
            album.setTopbarLeftMode(0);
        }

        notifySelectionChanged();
    }

    /**
     * Returns early when there is no view or the view has no holder, which only happens for views
     * that were not built by GridAdapter.
     */
    private void bindItem(final View view, final int position) {

        if (view == null) {
            return;
        }

        final StickyGridAdapter.GridItem item = items.get(position);
        final GridDrawer.GridViewHolder holder = (GridDrawer.GridViewHolder) view.getTag();
        if (holder == null) {
            return;
        }

        loadThumbnail(holder.thumbnail, item);
        GridDrawer.bindItem(holder, item);
    }

    /**
     * The view is tagged with the item id before loading, so a result that arrives after the view
     * was reused for another item is discarded.
     */
    private void loadThumbnail(final ImageViewFixedRatio view, final StickyGridAdapter.GridItem item) {

        final Bitmap cachedBitmap = thumbCache.get(item.id);
        view.setTag(item.id);

        if (cachedBitmap != null) {
            view.setImageBitmap(cachedBitmap);
        } else {
            view.setImageDrawable(emptyDrawable);

            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return loadBitmap(params);
                }

                protected Bitmap loadBitmap(Void... params) {
                    // The second argument is true only for items with a positive duration.
                    return listener.loadThumbnail(item, item.duration > 0 ? true : false);
                }

                @Override
                protected void onPostExecute(final Bitmap result) {
                    postLoad(result);
                };

                protected void postLoad(final Bitmap result) {

                    // The tag is compared with the id of the item that started this load; a
                    // mismatch or a null bitmap leaves the view and cache unchanged.
                    if ((Long) view.getTag() != item.id || result == null) {
                        return;
                    }

                    view.setImageBitmap(result);
                    thumbCache.put(item.id, result);
                };
            }.executeOnExecutor(uiExecutor);
        }
    }

    /**
     * getCount returns 0 when items is null; getItem and getItemId are not used, as clicks read
     * from items by position.
     */
    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is inflated only when there is no view to reuse; its holder is stored as
            // the tag, where bindItem reads it.
            if (convertView == null) {
                GridDrawer.GridViewHolder holder = new GridDrawer.GridViewHolder();
                convertView = inflater.inflate(R.layout.gallery_grid_item, parent,
                        false);
                GridDrawer.initHolder(holder, convertView);
                convertView.setTag(holder);
            }

            bindItem(convertView, position);

            return convertView;
        }

    }

}
