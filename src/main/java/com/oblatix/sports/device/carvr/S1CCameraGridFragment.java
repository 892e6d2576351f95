/*
 * Shows the camera album's files as a grid inside an S1CCameraAlbum host, which it casts on attach
 * and uses to set the title, bottom buttons, selection mode, deletions and downloads. File lists
 * come from getItems(0, -1) when the tab index set through setTabIndex is 0, and from getItems(0,
 * -2) otherwise. When the host reports a change, onFragmentChanged reloads the list on the UI
 * thread and switches the empty view and the refreshing flag to match. A tap either toggles
 * selection or opens S1CPhotoViewFragment over R.id.empty_frame with the same list and query
 * arguments. A long press enters selection mode unless the album is syncing.
 */
package com.oblatix.sports.device.carvr;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.BaseGridFragment;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.international.R;

/**
 * 该类是相机相册的文件列表展示类，显示界面为GridView
 */
public class S1CCameraGridFragment extends BaseGridFragment implements BaseFragment.FragmentListener {
    private S1CCameraAlbum album;
    /**
     * Tab index from setTabIndex: 0 maps to the query argument -1 and any other value to -2. It is
     * read in onAttach, so it must be set before the fragment attaches if the first query is to
     * use the right tab.
     */
    private int captureMode;

    /**
     * 记录相册首次进入，方便区分是首次使用还是没有文件
     */
    private boolean firstLoad = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only attach to an S1CCameraAlbum activity; any other
        // host throws ClassCastException.
        album = (S1CCameraAlbum) activity;
        // The album's sync may have reported before this grid listened: take what it holds now.
        items = album.getItems(0, captureMode == 0 ? -1 : -2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentChanged(BaseFragment sender, final boolean refresh) {
        // The reload replaces items, updates the adapter and toggles views, so it is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the list still held, before the next line replaces it with the
                // reloaded one.
                if (refresh && isSelecting()) {
                    restoreSelection(items);
                }

                items = listener.getItems(0, captureMode == 0 ? -1 : -2);
                setItemsAndUpdate(items, refresh);
                onThumbnailLoaded();
                // A null or empty reload shows the empty view, and a non-empty one hides it. Only
                // when refresh is set does it also push the refreshing flag: false for empty, true
                // otherwise.
                if (items == null || items.size() <= 0) {
                    setEmptyVisible(true);
                    if (refresh) {
                        listener.setRefreshing(false);
                    }
                } else {
                    setEmptyVisible(false);
                    if (refresh) {
                        listener.setRefreshing(true);
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Deletes the selected files through the album and does nothing when none are selected.
        // The count goes into the message, so 3 selected files put "3" into delete_the_multi_file.
        int refreshed = getSelectedSize();
        if (refreshed < 1)
            return;

        String selectMsg = activity.getString(R.string.delete_the_file);
        selectMsg = String.format(activity.getString(R.string.delete_the_multi_file), String.valueOf(refreshed));
        album.deleteFiles(selectedItems, selectMsg);
    }

    public void setTabIndex(int captureMode) {
        this.captureMode = captureMode;
    }

    @Override
    public void onClear() {
        // Back first leaves selection mode, and only outside selection mode does it finish the
        // album activity.
        if (isSelecting()) {
            resetSelection();
        } else {
            album.finish();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        album.hideLoading();
    }

    @Override
    public void loadData() {
    }

    @Override
    public Bitmap getThumbnail(GridItem groupItem) {
        // The flag passed to the loader is true for group items (groupId > 0) and false for plain
        // files.
        return listener.loadThumbnail(groupItem, groupItem.groupId > 0);
    }

    /**
     * 更新选择状态与标题
     */
    @Override
    public void notifySelectionChanged() {
        // Title rules: selecting with n > 0 items enables both bottom buttons and formats
        // selcet_count with n. Selecting with none disables them and shows click_to_choose.
        // Outside selection the title is camera_album. In selection mode the title is also pushed
        // through album.showFragment.
        album.setBusy(false);

        String title = null;
        if (isSelecting()) {
            int selected = getSelectedSize();
            if (selected > 0) {
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
                title = String.format(getString(R.string.selcet_count), selected);
            } else {
                album.setBottomLeftEnabled(false);
                album.setBottomRightEnabled(false);
                title = getString(R.string.click_to_choose);
            }
            album.showFragment(this, title);
        } else {
            title = getString(R.string.camera_album);
        }
        listener.showFragment(this, title);
    }

    @Override
    public boolean shouldNotifyHost() {
        return false;
    }

    @Override
    public void refreshView() {
        // Toggles selection mode: leaves it when active, enters it otherwise.
        if (isSelecting()) {
            resetSelection();
        } else {
            enterSelection();
        }
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        // The host's bars, tint and select mode change only while the listener reports this
        // fragment as active; the base selection state is reset either way.
        if (listener.isActive(this)) {
            album.setSelectedState(false);
            album.setBackViewVisibility(View.VISIBLE);
            ColorStateList colors = getResources().getColorStateList(R.color.buton_text_color);
            album.applyTint(colors);
            album.hideSelectMode(this);
            notifySelectionChanged();
        }
    }

    @Override
    public void enterSelection() {
        super.enterSelection();
        // Redraws the grid so the cells pick up selection mode at once.
        gridAdapter.notifyDataSetChanged();
        if (listener.isActive(this)) {
            album.setSelectedState(true);
            album.setBackViewVisibility(View.INVISIBLE);
            album.setTitleColor(getResources().getColor(R.color.text_color_select1));
            notifySelectionChanged();
            album.showSelectMode(this);
        }
    }

    @Override
    public void onDataReady() {
        // Starts a download of all selected items, with false as the flag, when at least one is
        // selected.
        if (selectedItems.size() >= 1) {
            album.downloadSelected(selectedItems, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // The empty view that setEmptyVisible toggles is taken from this layout's
            // R.id.empty_album1.
            emptyView = view.findViewById(R.id.empty_album1);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GridItem item = getItemAt(position);
        if (item != null) {
            if (isSelecting()) {
                // Only plain files (groupId 0) can be toggled; taps on group cells are ignored
                // while selecting.
                if (item.groupId == 0) {
                    item.selected = !item.selected;
                    if (item.selected) {
                        selectItem(item);
                    } else {
                        deselectItem(item);
                    }
                    onThumbnailLoaded();
                    notifySelectionChanged();
                }
            } else {
                album.setBottomLeftEnabled(true);
                album.setBottomRightEnabled(true);
                // 进入photoviewfragment
                S1CPhotoViewFragment photoView = new S1CPhotoViewFragment();
                // The photo view gets the same list object, the tapped position and the query
                // arguments (0, -1 or -2), so it can reload the same set when the host reports
                // changes.
                photoView.setExecutors(uiExecutor, loadExecutor);
                photoView.setItems(items);
                photoView.setQueryArgs(position, 0, captureMode == 0 ? -1 : -2);
                getFragmentManager().beginTransaction().replace(R.id.empty_frame, photoView).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // sync in progress
        if (album.isSyncing()) {
            return true;
        }
        GridItem item = getItemAt(position);
        // A long press on a plain file outside selection enters selection mode with that file
        // already selected.
        if (item != null && !isSelecting() && item.groupId == 0) {
            enterSelection();
            item.selected = true;
            selectItem(item);
            notifySelectionChanged();
            onThumbnailLoaded();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops pending thumbnail loads and queues them again for the current list.
        clearLoadQueue();
        loadThumbnails();
        listener.setLoading(isSelecting());

        album.setTopbarVisibility(View.VISIBLE);
        if (isSelecting()) {

            album.setSelectedState(true);
            album.setBackViewVisibility(View.INVISIBLE);
        } else {
            album.setSelectedState(false);
            album.setBackViewVisibility(View.VISIBLE);
        }
        notifySelectionChanged();
        album.updateLoading();
        // The first resume leaves the empty view alone. Later resumes show it only when the list
        // is empty and no sync is running.
        if (!firstLoad) {
            final boolean empty = items == null || items.size() <= 0;
            if (!album.isSyncing() && empty) {
                setEmptyVisible(true);
            } else {
                setEmptyVisible(false);
            }
        }
        firstLoad = false;
    }

}
