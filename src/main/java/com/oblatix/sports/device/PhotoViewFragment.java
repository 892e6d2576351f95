/*
 * Shows album files full-screen, one per page, in a swipeable pager. Each page's thumbnail comes
 * from the local files table or from the host album, and the user can download, delete, play or
 * open burst groups for the page in view. The host calls setItems and setPosition before the view
 * exists. onCreateView builds a pool of five page views, which the inner adapter rebinds by
 * position modulo five. Page changes update currentPosition, which every later action reads to
 * find the current item. onFragmentChanged reloads the list through the listener and keeps the
 * same file in view, and an empty or out-of-range list pops this fragment off the back stack.
 */
package com.oblatix.sports.device;

import android.app.Activity;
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
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.gallery.widget.photoview.PhotoView;
import com.oblatix.sports.gallery.widget.photoview.PhotoViewController;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.LockViewPager;
import com.oblatix.sports.workshop.DownloadActivity;

import java.util.List;

/**
 * Besides being the pager's page listener, the fragment receives download callbacks, which it
 * ignores, and fragment-change callbacks, which trigger a reload of the list.
 */
public class PhotoViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener, DownloadManager.DownloadListener, BaseFragment.FragmentListener {
    /**
     * Index into items of the page in view; set by setPosition, onPageSelected and
     * onFragmentChanged.
     */
    private int currentPosition;
    /**
     * groupKind and groupValue are passed back to listener.getItems when the list is reloaded;
     * groupKind 0 also switches the title to a relative date.
     */
    private int groupKind;
    private int groupValue;
    /**
     * The hosting activity, cast in onAttach; it receives downloads, deletes, thumbnail fallbacks
     * and bar modes.
     */
    private CameraAlbum cameraAlbum;
    private SQLiteDatabase database;
    /**
     * Attached to each page's count button, whose tag is the GridItem bound in bindPage. A group
     * opens its members in a BurstGridFragment, added to the back stack so Back returns here,
     * while a type 1 item opens the player.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramAnonymousView) {
            StickyGridAdapter.GridItem localGridItem = (StickyGridAdapter.GridItem) paramAnonymousView.getTag();
            if (localGridItem != null) {
                if (localGridItem.groupId > 0) {
                    BurstGridFragment fragment = new BurstGridFragment();
                    fragment.setExecutors(PhotoViewFragment.this.uiExecutor, PhotoViewFragment.this.workExecutor);
                    fragment.setQueryArgs(localGridItem.groupId, (int) localGridItem.folderId, localGridItem.shootMode);
                    PhotoViewFragment.this.getFragmentManager().beginTransaction().replace(R.id.empty_frame, fragment).addToBackStack(null).commit();
                } else if (localGridItem.type == 1) {
                    PhotoViewFragment.this.openPlayer(localGridItem);
                }
            }

        }
    };
    /**
     * Pool of page views, indexed by position % 5 and filled once in onCreateView; the theme
     * methods and onPageSelected read the same slots.
     */
    private View[] itemViews = new View[5];
    private PhotoViewController.OnPhotoTapListener photoTapListener = new PhotoViewController.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View paramAnonymousView, boolean paramAnonymousBoolean) {
            PhotoViewFragment.this.updateTheme();
        }
    };
    /**
     * The LruCache counts entries, not bytes, since sizeOf is not overridden, so at most three
     * decoded thumbnails stay cached, keyed by file id.
     */
    private android.support.v4.util.LruCache<Long, Bitmap> bitmapCache = new android.support.v4.util.LruCache<>(3);
    private PhotoPagerAdapter pagerAdapter = null;
    private LockViewPager viewPager;
    /**
     * Reads the item's thumbnail blob from the files table by id and decodes it. A missing row, a
     * null blob or undecodable bytes all leave the bitmap null, which leads to the album fallback
     * below.
     */
    private Bitmap queryThumbnail(StickyGridAdapter.GridItem paramGridItem) {
        Bitmap localBitmap = null;
        String str = "select thumbnails from files where _id=" + paramGridItem.id;
        Cursor localCursor = null;
        try {
            localCursor = database.rawQuery(str, null);
            if (localCursor != null) {
                boolean firstTime = localCursor.moveToFirst();
                byte[] arrayOfByte = null;
                if (firstTime) {
                    arrayOfByte = localCursor.getBlob(0);
                }
                if (arrayOfByte != null) {
                    new BitmapFactory.Options().inPreferredConfig = Bitmap.Config.RGB_565;
                    localBitmap = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if the query or decode throws.
            if (localCursor != null)
                localCursor.close();
        }

        // No stored thumbnail: let the album load one
        if (localBitmap == null) {
            return this.cameraAlbum.loadThumbnailBytes(paramGridItem, true);
        }
        return localBitmap;
    }

    /**
     * Shows a cached bitmap right away. Otherwise the view is cleared, so it does not show the
     * previous item's image, and the thumbnail is loaded with an AsyncTask on uiExecutor.
     */
    private void loadThumbnail(final ImageView paramImageView, final StickyGridAdapter.GridItem paramGridItem) {
        Bitmap localBitmap = bitmapCache.get(paramGridItem.id);
        // The tag marks which item this view now shows; showBitmap compares against it because
        // pooled views are rebound while loads are still pending.
        paramImageView.setTag(paramGridItem);
        if (localBitmap != null) {
            paramImageView.setImageBitmap(localBitmap);
        } else {
            paramImageView.setImageDrawable(null);
            new AsyncTask() {
                protected Bitmap loadBitmap(Void[] paramAnonymousArrayOfVoid) {
                    return PhotoViewFragment.this.queryThumbnail(paramGridItem);
                }

                protected void showBitmap(Bitmap aBitmap) {
                    // Skip if the view was rebound to another item meanwhile
                    if ((paramImageView.getTag() == paramGridItem) && (aBitmap != null)) {
                        paramImageView.setImageBitmap(aBitmap);
                        // Only bitmaps that were actually shown are cached, so a load that
                        // finishes after the view was rebound is dropped.
                        PhotoViewFragment.this.bitmapCache.put(paramGridItem.id, aBitmap);
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadBitmap((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object paramAnonymousObject) {
                    showBitmap((Bitmap) paramAnonymousObject);
                }
            }.executeOnExecutor(uiExecutor, new Void[0]);
        }
    }

    /**
     * Used when the host's bottom bar is visible: it calls setLoading(false) and hides the
     * navigation, then paints the pager, the page gaps and all five pooled pages with the dark
     * colour.
     */
    private void applyDarkTheme() {
        listener.setLoading(false);
        listener.setNavigationVisible(false);
        viewPager.setBackgroundResource(R.color.dark_backgroud);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.dark_backgroud)));
        int i = 0;
        for (; ; ) {
            if (i >= 5)
                return;
            // A slot's tag can be missing, so the null check only guards the photo background; the
            // slot view itself is still recoloured.
            PageViewHolder localPageViewHolder = (PageViewHolder) itemViews[i].getTag();
            if (localPageViewHolder != null)
                localPageViewHolder.photoView.setBackgroundResource(R.color.dark_backgroud);
            itemViews[i].setBackgroundColor(getResources().getColor(R.color.dark_backgroud));
            i++;
        }
    }

    /**
     * Mirror of applyDarkTheme with the light colour, and setLoading and navigation set to true;
     * also called from onStart and onResume so the pager always returns in the light state.
     */
    private void applyLightTheme() {
        listener.setLoading(true);
        listener.setNavigationVisible(true);
        viewPager.setBackgroundResource(R.color.light_backgroud);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.light_backgroud)));
        int i = 0;
        for (; ; ) {
            if (i >= 5)
                return;
            PageViewHolder localPageViewHolder = (PageViewHolder) itemViews[i].getTag();
            if (localPageViewHolder != null)
                localPageViewHolder.photoView.setBackgroundResource(R.color.light_backgroud);
            itemViews[i].setBackgroundColor(getResources().getColor(R.color.light_backgroud));
            i++;
        }
    }

    /**
     * Called on each photo tap and picks the theme from the host's current bottom bar state.
     */
    private void updateTheme() {
        if (cameraAlbum.isBottomBarVisible()) {
            applyDarkTheme();
        } else {
            applyLightTheme();
        }
    }

    private void setAlbumMode(int paramInt) {
        cameraAlbum.setBottomLeftVisibility(paramInt);
    }

    /**
     * With groupKind 0 the title is the item's relative date; otherwise it is a 1-based counter.
     * Integer addition happens before string concatenation, so position 2 of 10 items gives
     * "3/10".
     */
    private void showItemTitle(StickyGridAdapter.GridItem paramGridItem) {
        String str;
        if (groupKind == 0) {
            str = Util.formatRelativeDate(this.activity, paramGridItem.time);
        } else {
            str = 1 + this.currentPosition + "/" + this.items.size();
        }
        this.listener.showFragment(this, str);
    }

    /**
     * The player activity class is chosen by DeviceUtils.isDeviceWifi(); both receive the file id
     * and the album-online and album-edit flags.
     */
    private void openPlayer(StickyGridAdapter.GridItem paramGridItem) {
        Intent localIntent;
        if (DeviceUtils.isDeviceWifi()) {
            localIntent = new Intent(this.activity, PlayerActivityS5.class);
        } else {
            localIntent = new Intent(this.activity, PlayerActivity.class);
        }

        localIntent.putExtra("file_id", paramGridItem.id);
        localIntent.putExtra("album-online", true);
        localIntent.putExtra("album-edit", false);
        startActivity(localIntent);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void notifySelectionChanged() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The layout is inflated without a parent. The pager starts at currentPosition, so
        // setPosition must run before this.
        View localView = paramLayoutInflater.inflate(R.layout.photoview, null);
        this.viewPager = ((LockViewPager) localView.findViewById(R.id.viewpager));
        this.viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.image_gaps));
        this.pagerAdapter = new PhotoPagerAdapter();
        this.viewPager.setOnPageChangeListener(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.currentPosition);
        this.viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.light_backgroud)));
        // Builds the five pooled pages, each tagged with a holder, and returns the root view once
        // all five exist.
        int i = 0;
        for (; ; ) {
            if (i >= 5)
                return localView;
            this.itemViews[i] = paramLayoutInflater.inflate(R.layout.photoview_item, null);
            PageViewHolder localPageViewHolder = new PageViewHolder();
            localPageViewHolder.photoView = ((PhotoView) this.itemViews[i].findViewById(R.id.image_view));
            localPageViewHolder.photoView.setOnPhotoTapListener(this.photoTapListener);
            localPageViewHolder.countButton = ((Button) this.itemViews[i].findViewById(R.id.text_count));
            this.itemViews[i].setTag(localPageViewHolder);
            this.itemViews[i].setBackgroundColor(getResources().getColor(R.color.light_backgroud));
            i++;
        }
    }

    @Override
    public void onDataReady() {
        if (this.currentPosition >= this.items.size()) {
            onClear();
            return;
        }
        StickyGridAdapter.GridItem localGridItem1 = this.items.get(this.currentPosition);
        boolean temp = false;
        if (localGridItem1 != null) {
            if (localGridItem1.groupId == 0) {
                this.selectedItems.put(localGridItem1.id, localGridItem1);
                if (localGridItem1.type == 1) {
                    temp = true;
                }
                if (temp) {
                    this.cameraAlbum.prepareDownloadWithChoice(this.selectedItems, true);
                } else {
                    // The GridItem is cast to FileItem here, so a single non-video item must be a
                    // FileItem or this throws ClassCastException.
                    this.cameraAlbum.downloadFile((FileItem) localGridItem1, false);
                }
            } else {
                List<StickyGridAdapter.GridItem> localList = this.listener.getItems(localGridItem1.groupId, (int) localGridItem1.folderId);
                for (StickyGridAdapter.GridItem localGridItem2 : localList) {
                    this.selectItem(localGridItem2);
                }
                this.cameraAlbum.prepareDownload(this.selectedItems);
            }
        }
    }

    @Override
    public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
    }

    /**
     * Sets the start page and the group key used for later reloads; call before the view is
     * created.
     */
    public void setPosition(int paramInt1, int paramInt2, int paramInt3) {
        this.currentPosition = paramInt1;
        this.groupKind = paramInt2;
        this.groupValue = paramInt3;
    }

    @Override
    public void onAttach(Activity paramActivity) {
        super.onAttach(paramActivity);
        // The host activity must implement CameraAlbum, otherwise this cast throws
        // ClassCastException.
        this.cameraAlbum = ((CameraAlbum) paramActivity);
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The shared database that queryThumbnail reads from.
        this.database = FileRepository.getInstance().getDatabase();
    }

    @Override
    public void onFragmentChanged(BaseFragment paramBaseFragment, boolean paramBoolean) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long l = ((StickyGridAdapter.GridItem) PhotoViewFragment.this.items.get(PhotoViewFragment.this.currentPosition)).id;
                PhotoViewFragment.this.items = PhotoViewFragment.this.listener.getItems(PhotoViewFragment.this.groupKind, PhotoViewFragment.this.groupValue);
                if (PhotoViewFragment.this.items != null) {
                    int i = PhotoViewFragment.this.items.size();
                    if (i > 0) {
                        // Keep showing the same file after the reload if it still exists
                        int j = 1;
                        for (int k = 0; k < i; k++) {
                            if (((StickyGridAdapter.GridItem) PhotoViewFragment.this.items.get(k)).id == l) {
                                PhotoViewFragment.this.currentPosition = k;
                                j = 0;
                                break;
                            }
                        }
                        // If the file is gone, the old index is kept but clamped to the last
                        // index. For example, position 4 in a list that shrinks to 4 items becomes
                        // 3.
                        if (j != 0) {
                            int n = -1 + PhotoViewFragment.this.items.size();
                            if (PhotoViewFragment.this.currentPosition > n)
                                PhotoViewFragment.this.currentPosition = n;
                        }
                        // Because getItemPosition returns POSITION_NONE, this makes the pager
                        // rebuild every page from the new list.
                        PhotoViewFragment.this.pagerAdapter.notifyDataSetChanged();
                        PhotoViewFragment.this.viewPager.setCurrentItem(PhotoViewFragment.this.currentPosition);
                        PhotoViewFragment.this.showItemTitle((StickyGridAdapter.GridItem) PhotoViewFragment.this.items.get(PhotoViewFragment.this.currentPosition));
                        return;
                    }
                }
                PhotoViewFragment.this.onClear();
            }
        });
    }

    @Override
    public void onProgress(DownloadActivity.DownloadJob paramDownloadJob) {
    }

    /**
     * Replaces the list the adapter and every action read; expected to be called before the view
     * is created.
     */
    public void setItems(List<StickyGridAdapter.GridItem> paramList) {
        this.items = paramList;
    }

    @Override
    public void onPageSelected(int paramInt) {
        if (paramInt != this.currentPosition) {
            int i = this.currentPosition % 5;
            PageViewHolder localPageViewHolder = (PageViewHolder) this.itemViews[i].getTag();
            if (localPageViewHolder != null)
                localPageViewHolder.photoView.setScale(1.0F);
            this.currentPosition = paramInt;
        }
        StickyGridAdapter.GridItem localGridItem = this.items.get(this.currentPosition);
        // Single files and shootMode 9 groups get album mode 0; other groups get mode 4.
        if ((localGridItem.groupId == 0) || (localGridItem.shootMode == 9)) {
            setAlbumMode(0);
        } else {
            setAlbumMode(4);
        }
        showItemTitle(localGridItem);
    }

    @Override
    public void onRefresh() {
        StickyGridAdapter.GridItem localGridItem1 = this.items.get(this.currentPosition);
        if (localGridItem1 != null) {
            String str;
            if (localGridItem1.groupId == 0) {
                str = this.activity.getString(R.string.delete_the_file);
                selectItem(localGridItem1);
            } else {
                str = String.format(this.activity.getString(R.string.delete_burst_group), localGridItem1.itemCount);
                List<StickyGridAdapter.GridItem> localList = this.listener.getItems(localGridItem1.groupId, (int) localGridItem1.folderId);
                for (StickyGridAdapter.GridItem localGridItem2 : localList) {
                    this.selectItem(localGridItem2);
                }
            }
            this.cameraAlbum.deleteFiles(this.selectedItems, str);
        }
    }

    @Override
    public void onError(DownloadActivity.DownloadJob paramDownloadJob) {
    }

    @Override
    public void onPageScrollStateChanged(int paramInt) {
    }

    @Override
    public void onClear() {
        this.getFragmentManager().popBackStack();
    }

    @Override
    public void onCancelled(DownloadActivity.DownloadJob paramDownloadJob) {
    }

    @Override
    public void onStart() {
        super.onStart();
        applyLightTheme();
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLightTheme();
        if (this.items != null && this.items.size() >= 1) {
            if (this.currentPosition < this.items.size()) {
                StickyGridAdapter.GridItem localGridItem = this.items.get(this.currentPosition);
                if ((localGridItem.groupId == 0) || (localGridItem.shootMode == 9)) {
                    setAlbumMode(0);
                } else {
                    setAlbumMode(4);
                }
                showItemTitle(localGridItem);
            }
            this.cameraAlbum.setTopbarMode(4);
        } else {
            onClear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adapter over items that hands out the pooled views instead of inflating new ones.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        // Always recreate pages when the data set changes
        @Override
        public int getItemPosition(Object paramObject) {
            // -2 is PagerAdapter.POSITION_NONE.
            return -2;
        }

        @Override
        public Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            return bindPage(paramViewGroup, paramInt);
        }

        @Override
        public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            // Only detaches the view; the pooled view is kept and rebound later.
            paramViewGroup.removeView((View) paramObject);
        }

        @Override
        public boolean isViewFromObject(View paramView, Object paramObject) {
            return paramView == paramObject;
        }

        @Override
        public int getCount() {
            if (PhotoViewFragment.this.items != null) {
                return PhotoViewFragment.this.items.size();
            }
            return 0;
        }

        /**
         * Binds items[position] into pool slot position % 5. For example, position 12 uses slot 2,
         * the same view as positions 2 and 7, so two live pages must never be five positions
         * apart.
         */
        public View bindPage(ViewGroup paramViewGroup, int paramInt) {
            // Pages reuse a fixed pool of five views
            int i = paramInt % 5;
            View localView = PhotoViewFragment.this.itemViews[i];
            StickyGridAdapter.GridItem localGridItem = PhotoViewFragment.this.items.get(paramInt);
            PageViewHolder localPageViewHolder = (PageViewHolder) localView.getTag();
            PhotoViewFragment.this.loadThumbnail(localPageViewHolder.photoView, localGridItem);
            // Videos show their duration over the play image, groups show their member count with
            // a mark chosen by shootMode, and other items get a blank transparent button.
            if (localGridItem.type == 1) {
                localPageViewHolder.countButton.setText(Util.formatSeconds(localGridItem.duration));
                localPageViewHolder.countButton.setBackgroundResource(R.drawable.play_big_normal);
            } else if (localGridItem.groupId > 0) {
                // 0 is View.VISIBLE.
                localPageViewHolder.countButton.setVisibility(0);
                localPageViewHolder.countButton.setText(String.valueOf(localGridItem.itemCount));
                if (localGridItem.shootMode == 10) {
                    localPageViewHolder.countButton.setBackgroundResource(R.drawable.time_lapse_details_mark);
                } else if (localGridItem.shootMode == 14) {
                    localPageViewHolder.countButton.setBackgroundResource(R.drawable.image_pt);
                } else {
                    localPageViewHolder.countButton.setBackgroundResource(R.drawable.continuous_shooting_details_mark);
                }

            } else {
                localPageViewHolder.countButton.setBackgroundColor(0);
                localPageViewHolder.countButton.setText("");
            }

            localPageViewHolder.countButton.setOnClickListener(PhotoViewFragment.this.itemClickListener);
            localPageViewHolder.countButton.setTag(localGridItem);
            // A pooled view may still be attached from an earlier binding, and ViewGroup.addView
            // rejects a view that already has a parent.
            ViewParent localViewParent = localView.getParent();
            if (localViewParent != null) {
                ((ViewGroup) localViewParent).removeView(localView);
            }
            // -1 for both width and height is MATCH_PARENT.
            paramViewGroup.addView(localView, -1, -1);
            return localView;
        }
    }

    /**
     * Per-page references set once in onCreateView and stored as the pooled view's tag.
     */
    private class PageViewHolder {
        Button countButton;
        PhotoView photoView;
    }
}
