/*
 * Shows the grid's files full screen in a pager, starting at the position given to setQueryArgs
 * and using the list given to setItems. onCreateView and onResume read both, so they are set
 * beforehand. Five page views are inflated once and recycled by position % 5. Thumbnails are read
 * from the files table's thumbnails blob, with album.loadThumbnailFromFile as the fallback, and
 * are kept in a three-entry LRU cache. A tap on the photo switches between the dark and light
 * themes, and the count button opens a burst grid for group items or a player for videos. When the
 * host reports changes, the list is reloaded with the stored query arguments and the same file is
 * kept on screen where possible.
 */
package com.oblatix.sports.device.carvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.oblatix.sports.app.PlayerActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.BurstGridFragment;
import com.oblatix.sports.device.ClipCameraVideo;
import com.oblatix.sports.device.PlayerActivityS5;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.gallery.widget.photoview.PhotoView;
import com.oblatix.sports.gallery.widget.photoview.PhotoViewAttacher;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.LockViewPager;
import com.oblatix.sports.workshop.DownloadActivity;

import java.util.List;

public class S1CPhotoViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener, DownloadManager.DownloadListener, BaseFragment.FragmentListener {
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged. This is
            // needed because pages are recycled views and the list can change under them.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public View createPage(ViewGroup container, int position) {
            // Page views are shared by position modulo 5, so position 7 reuses pageViews[2], the
            // same view as position 2. This holds only while the pager keeps no more than five
            // pages attached at once.
            final int index = position % 5;
            View itemView = pageViews[index];
            GridItem item = items.get(position);
            PageViewHolder holder = (PageViewHolder) itemView.getTag();
            bindThumbnail(holder.photoView, item);
            if (item.type == 1) {
                // For videos, files in folders whose path ends in DVREC or EMREC show their time
                // as a clock. All others show their duration in seconds.
                if (FileRepository.getInstance().getFolderPath(item.folderId).endsWith("DVREC") ||
                    FileRepository.getInstance().getFolderPath(item.folderId).endsWith("EMREC")) {
                    holder.countButton.setText(Util.formatClock(item.time));
                } else {
                    holder.countButton.setText(Util.formatSeconds(item.duration));
                }
                holder.countButton.setBackgroundResource(R.drawable.play_big_normal);

            } else if (item.groupId > 0) {
                holder.countButton.setVisibility(View.VISIBLE);
                holder.countButton.setText(String.valueOf(item.itemCount));
                if(item.shootMode == 10) {
                    holder.countButton.setBackgroundResource(R.drawable.time_lapse_details_mark);
                } else if(item.shootMode == 14) {
                    holder.countButton.setBackgroundResource(R.drawable.image_pt);
                } else {
                    holder.countButton.setBackgroundResource(R.drawable.continuous_shooting_details_mark);
                }
            } else {
                // Plain photos clear both the background and the text left by an earlier binding
                // of the recycled button.
                holder.countButton.setBackgroundColor(0);
                holder.countButton.setText("");
            }

            holder.countButton.setOnClickListener(itemClickListener);
            // The tag carries the bound item to itemClickListener, which reads it back when the
            // button is clicked.
            holder.countButton.setTag(item);
            ViewParent parent = itemView.getParent();
            // A recycled view may still be attached from its earlier position. It is detached
            // first, because addView on a view that has a parent throws IllegalStateException.
            if (parent != null) {
                ((ViewGroup) parent).removeView(itemView);
            }
            container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return itemView;
        }
    }
    private class PageViewHolder {
        PhotoView photoView;
        Button countButton;
    }

    /**
     * Five page views are created in onCreateView and reused by createPage, the theme methods and
     * onPageSelected.
     */
    private View[] pageViews = new View[5];
    private LockViewPager viewPager;
    private S1CCameraAlbum album;
    private PhotoPagerAdapter pagerAdapter = null;
    /**
     * Decoded thumbnails are keyed by item id and capped at three entries; only bitmaps that
     * reached the screen are stored.
     */
    private android.support.v4.util.LruCache<Long, Bitmap> thumbCache = new android.support.v4.util.LruCache<Long, Bitmap>(3);
    private SQLiteDatabase database = null;
    /**
     * queryArg1 and queryArg2 are passed to listener.getItems when the list is reloaded. A
     * queryArg1 of 0 also switches the title from "n/total" to a relative date.
     */
    private int queryArg1 = 0;
    private int queryArg2 = 0;
    private int position = 0;
    /**
     * navigate to sub level album
     */
    private android.view.View.OnClickListener itemClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GridItem item = (GridItem) view.getTag();
            if (item != null) {
                if (item.groupId > 0) {
                    BurstGridFragment fragment = new BurstGridFragment();
                    fragment.setExecutors(uiExecutor, workExecutor);
                    // The burst grid is queried by the group id, the folder id and the shoot mode
                    // of the tapped item.
                    fragment.setQueryArgs(item.groupId, (int) item.folderId, item.shootMode);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.empty_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                } else if (item.type == 1) {
                    openPlayer(item);
                }
            }
        }
    };
    private PhotoViewAttacher.OnPhotoTapListener tapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, boolean isBarsShowing) {
            refreshTheme();
        }
    };

    private Bitmap loadThumbnail(GridItem item) {
        // Reads the thumbnails blob of the row whose _id is the item id. When there is no row, the
        // blob is null or decoding fails, the bitmap stays null and the thumbnail is loaded from
        // the file instead. The cursor is closed in finally even if the query throws.
        String sql = "select thumbnails from files where _id=" + item.id;
        Cursor cursor = null;
        Bitmap bitmap = null;

        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] bytes = cursor.getBlob(0);
                if (bytes != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (bitmap == null) {
            bitmap = album.loadThumbnailFromFile(item, true);
        }
        return bitmap;
    }

    private void bindThumbnail(final ImageView view, final GridItem item) {
        // The view's tag is set to the item before the asynchronous load. The loaded bitmap is
        // applied and cached only if the tag still holds that item, so a recycled page rebound to
        // another file keeps its new image.
        Bitmap bitmap = thumbCache.get(item.id);

        view.setTag(item);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageDrawable(null);
            (new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... arg0) {
                    return loadThumbnail(item);
                }

                protected void showThumbnail(Bitmap bitmap) {
                    if (view.getTag() == item && bitmap != null) {
                        view.setImageBitmap(bitmap);
                        thumbCache.put(item.id, bitmap);
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showThumbnail(bitmap);
                }
            }).executeOnExecutor(uiExecutor);
        }
    }

    /**
     * The dark theme hides the host's loading and navigation bars and paints the pager, page
     * margin, photos and pages dark. applyLightTheme below restores those bars and the light
     * colours.
     */
    private void applyDarkTheme() {
        listener.setLoading(false);
        listener.setNavigationVisible(false);
        viewPager.setBackgroundResource(R.color.dark_backgroud);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.dark_backgroud)));
        for (int i = 0; i < 5; i++) {
            PageViewHolder holder = (PageViewHolder) pageViews[i].getTag();
            if (holder != null) {
                holder.photoView.setBackgroundResource(R.color.dark_backgroud);
            }
            pageViews[i].setBackgroundColor(getResources().getColor(R.color.dark_backgroud));
        }
    }

    private void applyLightTheme() {
        listener.setLoading(true);
        listener.setNavigationVisible(true);

        viewPager.setBackgroundResource(R.color.light_backgroud);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.light_backgroud)));
        for (int i = 0; i < 5; i++) {
            PageViewHolder holder = (PageViewHolder) pageViews[i].getTag();
            if (holder != null) {
                holder.photoView.setBackgroundResource(R.color.light_backgroud);
            }
            pageViews[i].setBackgroundColor(getResources().getColor(R.color.light_backgroud));
        }
    }

    private void refreshTheme() {
        // The album's bottom-bar state picks the theme: the dark theme while the bottom bar is
        // shown, the light one otherwise.
        if (album.isBottomBarShown()) {
            applyDarkTheme();
        } else {
            applyLightTheme();
        }
    }

    private void setTopbarVisibility(int visibility) {
        album.setTopbarVisibility(visibility);
    }

    private void updateTitle(GridItem item) {
        // With queryArg1 0 the title is the item's time as a relative date; otherwise it is the
        // 1-based position over the list size, so position 2 of 10 items gives "3/10".
        String title = queryArg1 == 0 ? Util.formatRelativeDate((Context) activity, item.time) : ((position + 1) + "/" + items.size());
        listener.showFragment(this, title);
    }

    private void openPlayer(GridItem item) {
        Intent intent = null;
        // The player class depends on DeviceUtils.isDeviceWifi. Both get the file id, album-online
        // true and album-edit false.
        if (DeviceUtils.isDeviceWifi()) {
            intent = new Intent(activity, PlayerActivityS5.class);
            intent.putExtra("file_id", item.id);
        } else {
            intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("file_id", item.id);
        }
        intent.putExtra("album-online", true);
        intent.putExtra("album-edit", false);
        startActivity(intent);
    }

    @Override
    public void loadData() {
        // Opens ClipCameraVideo for the file at the current position, with the same extras as the
        // player.
        Intent intent = new Intent(activity, ClipCameraVideo.class);
        intent.putExtra("file_id", items.get(position).id);
        intent.putExtra("album-online", true);
        intent.putExtra("album-edit", false);

        startActivity(intent);
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void notifySelectionChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photoview, null);
        viewPager = (LockViewPager) view.findViewById(R.id.viewpager);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.image_gaps));
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.light_backgroud)));

        // initialize page views
        for (int i = 0; i < 5; i++) {
            pageViews[i] = inflater.inflate(R.layout.photoview_item, null);
            PageViewHolder holder = new PageViewHolder();
            holder.photoView = (PhotoView) pageViews[i].findViewById(R.id.image_view);
            holder.photoView.setOnPhotoTapListener(tapListener);
            holder.countButton = (Button) pageViews[i].findViewById(R.id.text_count);
            pageViews[i].setTag(holder);
            pageViews[i].setBackgroundColor(getResources().getColor(R.color.light_backgroud));
        }
        return view;
    }

    @Override
    public void onDataReady() {
        // When the list has shrunk below the current position, the viewer closes itself instead of
        // downloading.
        if (position >= items.size()) {
            onClear();
            return;
        }
        GridItem item = items.get(position);

        if (item != null) {
            // A single file is added to selectedItems. Videos go through downloadSelected with
            // true, and photos through downloadFile, whose cast requires the item to be a FileItem
            // at runtime.
            if (item.groupId == 0) {
                selectedItems.put(item.id, item);
                boolean video = item.type == 1 ? true : false;
                if (video) {
                    album.downloadSelected(selectedItems, true);
                } else {
                    album.downloadFile((FileItem) item, false);
                }
            } else {
                // For a group, every member fetched by group id and folder id is selected and
                // downloaded together.
                List<GridItem> bursts = listener.getItems(item.groupId, (int) item.folderId);
                for (GridItem bi : bursts) {
                    selectItem(bi);
                }
                album.downloadAll(selectedItems);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void setQueryArgs(int position, int arg1, int arg2) {
        this.position = position;
        this.queryArg1 = arg1;
        this.queryArg2 = arg2;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        album = (S1CCameraAlbum) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = FileRepository.getInstance().getDatabase();
    }

    @Override
    public void onFragmentChanged(BaseFragment sender, boolean refresh) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id of the file shown before the reload is kept so it can be found again. If
                // id 42 was at position 5 and is now at index 3, the pager moves to 3. If it is
                // gone, position 5 in a new 4-item list clamps to 3, and position 2 stays 2.
                final GridItem last = items.get(position);
                final long id = last.id;

                items = listener.getItems(queryArg1, queryArg2);
                if (items != null) {
                    final int size = items.size();
                    if (size > 0) {
                        int newPosition = 0;
                        boolean found = false;
                        for (int i = 0; i < size; i++) {
                            if (items.get(i).id == id) {
                                newPosition = i;
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            int lastIndex = items.size() - 1;
                            newPosition = position > lastIndex ? lastIndex : position;
                        }
                        position = newPosition;
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(position);
                        updateTitle(items.get(position));

                        // Videos set the host busy and other files clear it, matching
                        // onPageSelected and onResume.
                        if (items.get(position).type == 1) {
                            listener.setBusy(true);
                        } else {
                            listener.setBusy(false);
                        }
                    } else {
                        // A null or empty reload closes the viewer by popping the back stack.
                        onClear();
                    }
                } else {
                    onClear();
                }
            }
        });
    }

    @Override
    public void onProgress(DownloadActivity.DownloadJob job) {
    }

    public void setItems(List<GridItem> items) {
        this.items = items;
    }

    @Override
    public void onPageSelected(int position) {
        if (position != this.position) {
            // When the page changes, the photo on the page being left is reset to scale 1 through
            // its recycled view, pageViews[old % 5].
            int index = this.position % 5;
            PageViewHolder holder = (PageViewHolder) pageViews[index].getTag();
            if (holder != null) {
                holder.photoView.setScale(1);
            }
            this.position = position;
        }

        final GridItem item = items.get(this.position);
        // The top bar is visible for plain files and for groups with shootMode 9, and hidden for
        // other groups.
        if (item.groupId == 0 || (item.shootMode == 9)) {
            setTopbarVisibility(View.VISIBLE);
        } else {
            setTopbarVisibility(View.INVISIBLE);
        }
        if (item.type == 1) {
            listener.setBusy(true);
        } else {
            listener.setBusy(false);
        }

        updateTitle(item);
    }

    @Override
    public void onRefresh() {
        // Deletes the current file, or every member of its group. For a group, the message is
        // formatted with the group's item count.
        final GridItem item = items.get(position);
        if (item != null) {

            String deleteMsg = "";
            if (item.groupId == 0) {
                deleteMsg = activity.getString(R.string.delete_the_file);
                selectItem(item);
            } else {
                deleteMsg = activity.getString(R.string.delete_burst_group);
                deleteMsg = String.format(deleteMsg, String.valueOf(item.itemCount));
                List<GridItem> bursts = listener.getItems(item.groupId, (int) item.folderId);
                for (GridItem bi : bursts) {
                    selectItem(bi);
                }
            }

            album.deleteFiles(selectedItems, deleteMsg);
        }
    }

    @Override
    public void onError(DownloadActivity.DownloadJob job) {
    }

    @Override
    public void onCancelled(DownloadActivity.DownloadJob job) {
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void onClear() {
        // Closing pops the back stack, which returns to the screen that added this viewer.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("S!CPhotoViewFragment","onstop");
        // Stopping reapplies the light theme so the host's loading and navigation bars are shown
        // again after a dark-theme tap.
        applyLightTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLightTheme();
        // An empty or missing list closes the viewer at once; otherwise the top bar, busy flag and
        // title follow the current file.
        if (items == null || items.size() < 1) {
            onClear();
            return;
        }
        if (position < items.size()) {
            final GridItem item = items.get(position);
            if (item.groupId == 0 || (item.shootMode == 9)) {
                setTopbarVisibility(View.VISIBLE);
            } else {
                setTopbarVisibility(View.INVISIBLE);
            }
            if (item.type == 1) {
                listener.setBusy(true);
            } else {
                listener.setBusy(false);
            }

            updateTitle(item);
        }

        // The select icon is hidden while the viewer is shown.
        album.setSelectIconVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
