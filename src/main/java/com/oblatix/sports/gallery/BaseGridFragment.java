/*
 * Grid fragment that shows items in a sticky-header grid through a StickyGridAdapter and mirrors
 * BaseFragment's selection state onto the adapter. onCreateView builds the grid and an adapter
 * that receives uiExecutor, so setExecutors should come before view creation. setItems and
 * setItemsAndUpdate swap in a new list, update the host's refreshing state, and requeue thumbnail
 * loads. setUserVisibleHint sets autoLoad, which gates updateEmptyState and restarts loading when
 * the page becomes visible. A long press on an ungrouped item starts selection, and the adapter's
 * callbacks route later toggles to selectItem and deselectItem.
 */
package com.oblatix.sports.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.gallery.widget.stickygridheaders.StickyGridHeadersGridView;
import com.oblatix.sports.international.R;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, StickyGridAdapter.StickyGridCallback {

    protected StickyGridHeadersGridView gridView;

    protected StickyGridAdapter gridAdapter = null;

    /**
     * Created in onCreate and emptied and shut down in onDestroy.
     */
    protected ThreadPoolExecutor loadExecutor;

    protected View emptyView = null;

    /**
     * Tracks the last visibility hint; while false, updateEmptyState leaves the host untouched.
     */
    protected boolean autoLoad = true;

    /**
     * 取消选择
     */
    @Override
    public void resetSelection() {

        super.resetSelection();

        // The host is told false when selection ends; enterSelection tells it true.
        listener.setLoading(false);
        // remove selection
        if (items != null && items.size() >= 1) {

            for (StickyGridAdapter.GridItem item : items) {
                item.selected = false;
            }

            gridAdapter.notifyDataSetChanged();
            selectedItems.clear();
            gridAdapter.exitSelectMode();
        }
    }

    /**
     * 开始选择
     */
    @Override
    public void enterSelection() {

        super.enterSelection();

        // Needs gridAdapter, which exists only after onCreateView has run.
        listener.setLoading(true);
        // Needs gridAdapter, which exists only after onCreateView has run.
        gridAdapter.enterSelectMode();
    }

    @Override
    public void onThumbnailLoaded() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gallery_grid, null);

        // create sticky grid
        // 间距取4的整数倍
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.grid_album);
        // Rounds the spacing up to a multiple of 4: 3 px becomes 4, 6 px becomes 8, and 4 or 0
        // stay as they are.
        int space = Util.dpToPx(activity, 1.0F);
        if (space % 4 != 0) {
            space += 4 - space % 4;
        }
        gridView.setHorizontalSpacing(space);
        gridView.setVerticalSpacing(space);
        gridView.setStickyHeaderIsTranscluent(true);

        // create empty view
        emptyView = view.findViewById(R.id.empty_album);

        // create adapter
        gridAdapter = new StickyGridAdapter(getActivity(), uiExecutor, this);

        // Items set before the view existed are handed to the new adapter here.
        if (items != null) {
            gridAdapter.setItems(items);
        }

        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // create executor
        loadExecutor = new ThreadPoolExecutor(2, 2, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("create_thumbnails_thread-pool-", 10));
    }

    /**
     * 刷新UI
     */
    public void setItems(List<StickyGridAdapter.GridItem> items) {

        // Clearing before and after the swap leaves queued only the tasks that loadThumbnails adds
        // for the new list; running tasks are not cancelled.
        clearLoadQueue();

        this.items = items;

        if (gridAdapter != null) {

            gridAdapter.setItems(this.items);
        }

        updateEmptyState();

        clearLoadQueue();

        loadThumbnails();
    }

    /**
     * Same steps as setItems, except the host's refreshing state is updated only when
     * isEmptyUpdate is true.
     */
    public void setItemsAndUpdate(List<StickyGridAdapter.GridItem> items, boolean isEmptyUpdate) {

        clearLoadQueue();

        this.items = items;

        if (gridAdapter != null) {

            gridAdapter.setItems(this.items);
        }

        if (isEmptyUpdate) {
            updateEmptyState();
        }

        clearLoadQueue();

        loadThumbnails();

    }

    /**
     * Needs emptyView, found in onCreateView.
     */
    public void setEmptyVisible(boolean visible) {

        if (visible) {

            emptyView.setVisibility(View.VISIBLE);
        } else {

            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the visible, active page talks to the host: refreshing is set false for a null or empty
     * list and true otherwise.
     */
    public void updateEmptyState() {

        // out of screen, ignore
        if (listener == null || !autoLoad || !listener.isActive(this)) {
            return;
        }

        if (items == null || items.size() <= 0) {

            listener.setRefreshing(false);
        } else {

            listener.setRefreshing(true);
        }
    }

    /**
     * 选择项目
     */
    @Override
    public void selectItem(StickyGridAdapter.GridItem item) {

        super.selectItem(item);

        // set view
        gridAdapter.updateItem(item);
    }

    /**
     * Position is as the adapter counts it, so the cast relies on the adapter returning GridItem
     * objects.
     */
    protected StickyGridAdapter.GridItem getItemAt(int position) {

        return (StickyGridAdapter.GridItem) gridAdapter.getItem(position);
    }

    /**
     * 取消选择项目
     */
    @Override
    public void deselectItem(StickyGridAdapter.GridItem item) {

        super.deselectItem(item);

        // set view
        gridAdapter.updateItem(item);
    }

    /**
     * Adapter callback; goes through selectItem so the count, notification and cell update all
     * happen.
     */
    @Override
    public void onItemSelected(StickyGridAdapter.GridItem item) {

        this.selectItem(item);
    }

    @Override
    public void onItemDeselected(StickyGridAdapter.GridItem item) {

        this.deselectItem(item);
    }

    /**
     * Stops queued thumbnail work once the fragment is no longer visible.
     */
    @Override
    public void onStop() {

        super.onStop();

        // remove loading
        clearLoadQueue();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Hidden pages stop updating the host and stop reloading thumbnails until shown again.
        this.autoLoad = visible;
        updateEmptyState();

        if (this.autoLoad) {
            // restore loading
            clearLoadQueue();
            loadThumbnails();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> view, View itemView, int position, long id) {

        final StickyGridAdapter.GridItem item = getItemAt(position);

        // Ignored while already selecting and for items with a nonzero groupId.
        if (item != null && !isSelecting() && item.groupId == 0) {
            // Order matters: enterSelection clears the selection, so the pressed item must be
            // selected after it.
            enterSelection();
            item.selected = true;
            selectItem(item);
            notifySelectionChanged();
            // Reused here only to make the adapter redraw all cells.
            onThumbnailLoaded();
        }

        // Always consumes the long press, even when selection did not start.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Pending tasks are dropped before shutdown, so only tasks already running finish.
        if (loadExecutor != null) {

            loadExecutor.getQueue().clear();

            loadExecutor.shutdown();
        }
    }

}
