/*
 * Shows the camera album's grid inside a host CameraAlbum activity and keeps that activity's top
 * bar, bottom buttons and title in step with a selection mode. A tap toggles an item while
 * selecting, or opens a PhotoViewFragment at that position otherwise; a long press starts
 * selection with the pressed item. New item lists arrive through onFragmentChanged, which runs on
 * the UI thread and switches the empty view. The host reference is set in onAttach, so callbacks
 * that use cameraAlbum expect the fragment to be attached. The current selection feeds the host's
 * download call in onDataReady and its delete call in onRefresh.
 */
package com.oblatix.sports.device;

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
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.international.R;

public class CameraGridFragment extends BaseGridFragment implements BaseFragment.FragmentListener {

	private CameraAlbum cameraAlbum;
	/**
	 * True until the first onResume ends; the empty-view check in onResume runs only on later
	 * resumes.
	 */
	private boolean firstResume = true;

	@Override
	public void resetSelection() {
		super.resetSelection();

		// The top bar is changed only when the listener reports this fragment as the active one.
		if (listener.isActive(this)) {
			cameraAlbum.setTopbarRightImage(R.drawable.icn_select05_normal);
			// Mode 0 with the normal icon here and mode 4 with the hover icon in enterSelection
			// are the same pairs onResume sets.
			cameraAlbum.setTopbarLeftMode(0);
			ColorStateList list = getResources().getColorStateList(R.color.buton_text_color);
			cameraAlbum.setTopbarRightTextColors(list);
			notifySelectionChanged();
		}
	}

	@Override
	public void enterSelection() {
		super.enterSelection();

		// Redraws the grid so the cells show the selection state.
		gridAdapter.notifyDataSetChanged();
		
		if (listener.isActive(this)) {
			cameraAlbum.setTopbarRightImage(R.drawable.icn_select05_hover);
			cameraAlbum.setTopbarLeftMode(4);
			cameraAlbum.setTopbarRightTextColor(getResources().getColor(R.color.text_color_select1));
			notifySelectionChanged();
		}
	}

	@Override
	public void refreshView() {
		// Works as a toggle: leaves selection mode when in it, enters it otherwise.
		if (isSelecting()) {
			resetSelection();
		} else {
			enterSelection();
		}
	}

	@Override
	public Bitmap getThumbnail(StickyGridAdapter.GridItem item) {
		// The second argument is true for any status above 0; only status 0 items can be selected
		// in onItemClick and onItemLongClick.
		return listener.loadThumbnail(item, item.status > 0);
	}

	@Override
	public void notifySelectionChanged() {
		// Clears the host's busy state, then picks the title: the selected count, a choose prompt
		// when nothing is selected, or the album name outside selection. The bottom buttons are
		// enabled only with at least one selection, e.g. 3 selected formats the count string with
		// 3.
		cameraAlbum.setBusy(false);

		String mode;
		if (isSelecting()) {
			int size = getSelectedSize();
			if (size > 0) {
				cameraAlbum.setBottomLeftEnabled(true);
				cameraAlbum.setBottomRightEnabled(true);
				mode = String.format(getString(R.string.selcet_count), size);
			} else {
				cameraAlbum.setBottomLeftEnabled(false);
				cameraAlbum.setBottomRightEnabled(false);
				mode = getString(R.string.click_to_choose);
			}
			// While selecting, the title goes to both the host and the listener; outside selection
			// only the listener gets it.
			cameraAlbum.showFragment(this, mode);
		} else {
			mode = getString(R.string.camera_album);
		}

		listener.showFragment(this, mode);
	}

	@Override
	public void loadData() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null) {
			// The empty placeholder is looked up only when the base class returned a view.
			emptyView = view.findViewById(R.id.empty_album1);
		}

		return view;
	}

	@Override
	public void onDataReady() {
		// With no selection nothing is downloaded.
		if (selectedItems.size() >= 1) {
			cameraAlbum.prepareDownloadWithChoice(selectedItems, false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a CameraAlbum; any other activity fails this cast with a
		// ClassCastException.
		cameraAlbum = (CameraAlbum) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onFragmentChanged(BaseFragment fragment, final boolean update) {
		// The work touches the adapter and views, so it is run on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On an update while selecting, the selection is restored against the old list
				// before that list is replaced.
				if (update && isSelecting()) {
					restoreSelection(items);
				}

				items = listener.getItems(0, 0);
				setItemsAndUpdate(items, update);
				onThumbnailLoaded();

				// A null or empty list shows the empty view; on an update the refresh flag is set
				// false when empty and true otherwise.
				if ((items == null) || (items.size() < 1)) {
					setEmptyVisible(true);
					if (update) {
						listener.setRefreshing(false);
					}
				} else {
					setEmptyVisible(false);
					if (update) {
						listener.setRefreshing(true);
					}
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		int size = getSelectedSize();
		if (size >= 1) {
			activity.getString(R.string.delete_the_file);
			// The count is passed as a string, e.g. 2 selected items format the multi-file message
			// with "2".
			String message = String.format(activity.getString(R.string.delete_the_multi_file), String.valueOf(size));
			cameraAlbum.deleteFiles(selectedItems, message);
		}
	}

	@Override
	public void onClear() {
		// Clear first leaves selection mode; only outside it does it close the host activity.
		if (isSelecting()) {
			resetSelection();
		} else {
			cameraAlbum.finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		cameraAlbum.resetTopbar();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StickyGridAdapter.GridItem item = getItemAt(position);
		if (item != null) {
			if (isSelecting()) {
				// Items whose status is not 0 ignore taps while selecting.
				if (item.status == 0) {
					// toggle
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
				// view large image
				cameraAlbum.setBottomLeftEnabled(true);
				cameraAlbum.setBottomRightEnabled(true);
				PhotoViewFragment fragment = new PhotoViewFragment();
				fragment.setExecutors(uiExecutor, loadExecutor);
				fragment.setItems(items);
				fragment.setPosition(position, 0, 0);
				// The viewer replaces the empty_frame container and goes on the back stack, so
				// Back returns to the grid.
				getFragmentManager().beginTransaction().replace(R.id.empty_frame, fragment).addToBackStack(null).commit();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// do nothing while syncing
		if (cameraAlbum.isSyncing()) {
			return true;
		}

		StickyGridAdapter.GridItem item = getItemAt(position);
		if (item != null) {
			if (!isSelecting() && (item.status == 0)) {
				enterSelection();
				item.selected = true;
				selectItem(item);
				notifySelectionChanged();
				onThumbnailLoaded();
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restarts thumbnail loading from a cleared queue on each resume.
		clearLoadQueue();
		loadThumbnails();
		listener.setLoading(isSelecting());

		cameraAlbum.setBottomLeftVisibility(0);

		if (isSelecting()) {
			cameraAlbum.setTopbarRightImage(R.drawable.icn_select05_hover);
			cameraAlbum.setTopbarLeftMode(4);
		} else {
			cameraAlbum.setTopbarRightImage(R.drawable.icn_select05_normal);
			cameraAlbum.setTopbarLeftMode(0);
		}
		notifySelectionChanged();
		cameraAlbum.refreshTopbar();
		// Past the first resume, the empty view shows only when the host is not syncing and there
		// are no items.
		if (!firstResume) {
			boolean isEmpty = (items == null) || (items.size() < 1);

			if (!cameraAlbum.isSyncing() && isEmpty) {
				setEmptyVisible(true);
			} else {
				setEmptyVisible(false);
			}
		}
		firstResume = false;
	}
}
