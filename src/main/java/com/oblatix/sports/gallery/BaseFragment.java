/*
 * Abstract base for gallery fragments that hold a list of grid items, keep a multi-selection keyed
 * by item id, and queue thumbnail loads on a work executor. onAttach casts the activity to
 * FragmentHost and registers fragmentListener, which forwards host change events to the abstract
 * onFragmentChanged; onDetach unregisters it and clears activity. Thumbnail loading does nothing
 * until setExecutors has supplied a work executor and items is set. enterSelection,
 * resetSelection, selectItem and deselectItem share the selecting flag, selectedItems and
 * selectedCount, and selectItem and deselectItem report real changes through the abstract
 * notifySelectionChanged.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class BaseFragment extends Fragment {

    /**
     * Callback the host invokes on registered fragments; each BaseFragment forwards it to its own
     * onFragmentChanged.
     */
    public interface FragmentListener {

        void onFragmentChanged(BaseFragment fragment, boolean loading);
    }

    /**
     * Contract the hosting activity must implement, since onAttach casts the activity to this type
     * without checking.
     */
    public interface FragmentHost {

        Bitmap loadThumbnail(StickyGridAdapter.GridItem item, boolean reload);

        List<StickyGridAdapter.GridItem> getItems(int type, int subType);

        void addListener(FragmentListener listener);

        void onFragmentAttached(BaseFragment fragment);

        void showFragment(BaseFragment fragment, String title);

        void removeListener(FragmentListener listener);

        void setLoading(boolean loading);

        boolean isActive(BaseFragment fragment);

        void setBusy(boolean busy);

        boolean requestThumbnail(StickyGridAdapter.GridItem item, boolean reload);

        void setRefreshing(boolean refreshing);

        void setNavigationVisible(boolean visible);
    }

    protected Activity activity;
    /**
     * Host reached through the activity; set once on first attach and kept across later attaches.
     */
    protected FragmentHost listener;
    protected List<StickyGridAdapter.GridItem> items;

    /**
     * Both are supplied from outside by setExecutors; only workExecutor is used here, for
     * thumbnail tasks.
     */
    protected ThreadPoolExecutor uiExecutor, workExecutor;

    // 选择模式
    private boolean selecting = false;

    // 选择的项目
    protected LongSparseArray<StickyGridAdapter.GridItem> selectedItems = new LongSparseArray<StickyGridAdapter.GridItem>();

    // 选择文件个数（仅计算文件）
    protected int selectedCount = 0;

    /**
     * Single instance, so the object added in onAttach is the same one onDetach removes.
     */
    public FragmentListener fragmentListener = new FragmentListener() {

        @Override
        public void onFragmentChanged(BaseFragment fragment, boolean loading) {

            BaseFragment.this.onFragmentChanged(fragment, loading);
        }
    };

    public boolean isSelecting() {

        return selecting;
    }

    public int getSelectedCount() {

        return selectedCount;
    }

    /**
     * Counts every selected entry, unlike getSelectedCount, which counts only type 1 items.
     */
    public int getSelectedSize() {

        return selectedItems.size();
    }

    /**
     * Drops tasks still waiting in the queue; tasks already running on a worker thread still
     * finish.
     */
    protected void clearLoadQueue() {
        if (workExecutor != null) {
            workExecutor.getQueue().clear();
        }
    }

    /**
     * 从存储源加载数据
     */
    public abstract void loadData();

    /**
     * 加载UI完成后处理列表数据
     */
    public abstract void onDataReady();

    /**
     * 取消选择
     */
    public void resetSelection() {
        // Unlike enterSelection this leaves selection mode, though both empty the selection.
        selecting = false;
        selectedCount = 0;
        selectedItems.clear();
    }

    /**
     * 开始选择
     */
    public void enterSelection() {
        selecting = true;
        selectedCount = 0;
        selectedItems.clear();
    }

    /**
     * 刷新数据
     */
    public abstract void refreshView();

    /**
     * 清除列表和适配器
     */
    public abstract void onClear();

    @Override
    public void onDetach() {

        super.onDetach();

        // remove fragment listener
        if (listener != null) {
            // Removes the instance that onAttach registered, so the host stops calling into
            // this fragment.
            listener.removeListener(fragmentListener);
        }

        activity = null;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        this.activity = activity;

        // Only the first attach casts the activity; a later attach keeps the earlier host
        // reference.
        if (this.listener == null) {
            listener = (FragmentHost) activity;
        }

        // Runs on every onAttach call; onDetach removes it again.
        listener.addListener(fragmentListener);
    }

    /**
     * Called for every host notification that reaches fragmentListener while this fragment is
     * attached.
     */
    public abstract void onFragmentChanged(BaseFragment fragment, boolean loading);

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {

        super.onResume();

        // notify host attached
        if (listener != null && shouldNotifyHost()) {

            // Subclasses can return false from shouldNotifyHost to skip this call on each resume.
            listener.onFragmentAttached(BaseFragment.this);
        }
    }

    public void setExecutors(ThreadPoolExecutor ui, ThreadPoolExecutor work) {

        this.uiExecutor = ui;
        this.workExecutor = work;
    }

    /**
     * Runs on workExecutor. It reads listener and activity when it runs, not when it is queued, so
     * a task started after onDetach does not touch the UI.
     */
    private class ThumbnailTask implements Runnable {

        private StickyGridAdapter.GridItem item = null;

        ThumbnailTask(StickyGridAdapter.GridItem item) {

            this.item = item;
        }

        @Override
        public void run() {

            if (listener != null) {

                // Always asks with reload set to true; only a true result triggers the UI-thread
                // refresh below.
                boolean isreload = listener.requestThumbnail(item, true);
                // Read once: onDetach may clear the field while this runs.
                final Activity activity = BaseFragment.this.activity;

                // 刷新GridView项目
                if (isreload && activity != null) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            onThumbnailLoaded();
                        }
                    });
                }
            }
        }
    }

    /**
     * 缩略图加载后在UI线程调用，BaseFragment 内部不做处理，由子类处理
     */
    public void onThumbnailLoaded() {

    }

    protected void loadThumbnails() {

        // With no items, no executor or a shut-down executor, nothing is queued and no exception
        // is thrown.
        if (items != null && workExecutor != null && !workExecutor.isShutdown()) {
            // One task per item, queued in list order, so thumbnails are requested in display
            // order.
            for (StickyGridAdapter.GridItem item : items) {
                ThumbnailTask task = new ThumbnailTask(item);
                workExecutor.execute(task);
            }
        }
    }

    public int getItemCount() {

        return items != null ? items.size() : 0;
    }

    /**
     * 刷新数据
     */
    public abstract void onRefresh();

    /**
     * 选中项目
     */
    public void selectItem(StickyGridAdapter.GridItem item) {

        // Selecting an id that is already selected changes nothing and sends no notification.
        if (selectedItems.get(item.id) == null) {

            // select item
            selectedItems.put(item.id, item);

            item.selected = true;

            // update count
            if (item.type == 1) {
                // Only type 1 items count, so selecting two type 1 items and one other item gives
                // selectedCount 2 and getSelectedSize 3.
                selectedCount++;
            }

            // notify process
            notifySelectionChanged();
        }
    }

    /**
     * 取消选中项目
     */
    public void deselectItem(StickyGridAdapter.GridItem item) {

        if (selectedItems.get(item.id) != null) {

            // deselect item
            selectedItems.remove(item.id);

            item.selected = false;

            // update count
            if (item.type == 1) {
                selectedCount--;
            }

            // Keeps the count at zero or above if it is already zero when a type 1 item is
            // removed.
            if (selectedCount < 0) {
                selectedCount = 0;
            }

            // notify process
            notifySelectionChanged();
        }
    }

    /**
     * 恢复到选择之前的状态 刷新数据时会出现
     *
     * @param items
     */
    public void restoreSelection(List<StickyGridAdapter.GridItem> items) {
        // Example: ids 5 and 7 were selected; the new list has id 5 with the same time and name
        // and id 7 with a new time, so only the new id 5 object ends up selected.
        int selectedSize = getSelectedSize();

        ArrayList<StickyGridAdapter.GridItem> selectedItems = new ArrayList<StickyGridAdapter.GridItem>();

        // remember selected item
        if (selectedSize > 0) {

            for (StickyGridAdapter.GridItem itemNew : items) {

                StickyGridAdapter.GridItem itemOld = this.selectedItems.get(itemNew.id);

                // A match needs the same id, time and name; name must not be null on a previously
                // selected item.
                if (itemOld != null && itemOld.time == itemNew.time && itemOld.name.equals(itemNew.name)) {
                    // same, add to selected list
                    selectedItems.add(itemNew);
                }
            }
        }

        // deselect all items
        resetSelection();

        // start selection again
        enterSelection();

        // select again
        for (StickyGridAdapter.GridItem item : selectedItems) {
            // Each call also marks the new object selected and recounts type 1 items.
            selectItem(item);
        }

        // notify process
        notifySelectionChanged();

    }

    /**
     * 通知选择状态变化
     */
    public abstract void notifySelectionChanged();

    /**
     * 否通知宿主状态
     *
     * @return
     */
    public boolean shouldNotifyHost() {

        // Default lets every resume notify the host.
        return true;
    }
}
