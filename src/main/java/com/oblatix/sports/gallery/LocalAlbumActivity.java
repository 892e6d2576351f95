/*
 * onCreate builds two executors, two thumbnail decoders and one worker, and hands them to a
 * LocalGridFragment. onResume queries MediaStore again and pushes the list to the fragment, and
 * onDestroy shuts both executors down. The activity acts as the fragment's FragmentHost: it serves
 * thumbnails through the image cache service and returns the same items list for every type, while
 * its other host callbacks do nothing. Opening a photo fills a ViewPager over the grid with all
 * photos, and the back key hides it again.
 */
package com.oblatix.sports.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.PlayerActivity;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.gallery.widget.photoview.PhotoView;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The album of what the app downloaded and clipped: the MediaStore photos and videos under the
 * app's folder, newest first under date headers, in the gallery grid the camera album uses. A
 * video opens the player on the local file, a photo opens the photo pager.
 */
public class LocalAlbumActivity extends RootActivity implements BaseFragment.FragmentHost,
        Topbar.TopbarListener {

    /**
     * Created in onCreate, given to the fragment before it is committed, and shut down in
     * onDestroy.
     */
    private ThreadPoolExecutor uiExecutor, workExecutor;
    private ImageCacheService imageCache;
    private LocalGridFragment gridFragment;
    /**
     * Replaced, not updated, on each resume; openItem and getItems read this field, so they always
     * see the latest query.
     */
    private List<GridItem> items = new ArrayList<GridItem>();
    private ViewPager photoPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_album);
        Topbar topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.local_album);
        topbar.setOnTopbarClickListener(this);
        photoPager = (ViewPager) findViewById(R.id.local_album_viewpager);
        imageCache = DomorApplication.getInstance().getImageCacheService();
        // Core size equals max size here, so the 10 s keep-alive never applies and the threads
        // live until shutdown.
        uiExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("decoder_thread-pool-", Thread.MAX_PRIORITY));
        workExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("create_thumbnails_thread-pool-", Thread.MAX_PRIORITY));
        gridFragment = new LocalGridFragment();
        gridFragment.setExecutors(uiExecutor, workExecutor);
        // commit only schedules the add, so the fragment is not yet attached when onCreate
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.empty_frame, gridFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Files may have been added (download, clip) or deleted (player) meanwhile.
        items = queryItems();
        gridFragment.setItems(items);
        // Shows the empty view when the query found nothing, including when the cursor was null.
        gridFragment.setEmptyVisible(items.isEmpty());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running tasks and drops queued ones.
        uiExecutor.shutdownNow();
        workExecutor.shutdownNow();
    }

    /** The app's local photos and videos in MediaStore, newest first, with their date headers. */
    private List<GridItem> queryItems() {
        List<GridItem> list = new ArrayList<GridItem>();
        // Selects images and videos whose _data starts with the storage path plus a slash, newest
        // datetaken first. The % wildcard matches any suffix, so files in subfolders are included.
        Cursor c = getContentResolver().query(MediaStore.Files.getContentUri("external"), FileRepository.LOCAL_COLUMNS,
                "(media_type=? or media_type=?) and _data like ?",
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                        FileRepository.getStoragePath() + "/%"}, "datetaken desc");
        // A null cursor yields an empty list.
        while (c != null && c.moveToNext()) {
            GridItem item = new GridItem();
            FileRepository.readLocalFile(c, item);
            // dateText in default-locale yyyy-MM-dd decides the grouping, so files from the same
            // day share a header.
            item.dateText = StickyGridAdapter.DATE_FORMAT.format(new Date(item.time));
            GridItem last = list.isEmpty() ? null : list.get(list.size() - 1);
            // Rows come newest first, so equal dates sit next to each other, and a new headerId
            // starts at each change. Example: days D1, D1, D2, D3 give ids 0, 0, 1, 2.
            item.headerId = last == null ? 0 : last.dateText.equals(item.dateText) ? last.headerId : last.headerId + 1;
            list.add(item);
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    void openItem(GridItem item) {
        // Type 1 goes to the player by file id with album-online false; any other type is shown in
        // the photo pager.
        if (item.type == 1) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("album-online", false);
            intent.putExtra("file_id", item.id);
            startActivity(intent);
            return;
        }
        final List<GridItem> photos = new ArrayList<GridItem>();
        // The pager holds only type-2 items, so its index differs from the grid position, and
        // indexOf maps the tapped item to it.
        for (GridItem i : items) {
            if (i.type == 2) {
                photos.add(i);
            }
        }
        photoPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page decodes its file synchronously on the UI thread when the pager asks
                // for it.
                PhotoView view = new PhotoView(LocalAlbumActivity.this, null);
                String path = photos.get(position).path;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only the dimensions, so no pixels are allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                // Integer ratio of image width to screen width, at least 1. Example: a 4320 px
                // wide photo on a 1080 px screen gives 4 and decodes about 1080 px wide.
                options.inSampleSize = Math.max(1, options.outWidth / getResources().getDisplayMetrics().widthPixels);
                view.setImageBitmap(BitmapFactory.decodeFile(path, options));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter, so the pager opens on the tapped photo.
        photoPager.setCurrentItem(photos.indexOf(item));
        photoPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the pager and drops its adapter, releasing the decoded pages, before
        // it leaves the activity.
        if (photoPager.getVisibility() == View.VISIBLE) {
            photoPager.setVisibility(View.GONE);
            photoPager.setAdapter(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTopbarLeftClick() {
        onBackPressed();
    }

    @Override
    public void onTopbarRightClick() {
    }

    // ---- FragmentHost ----

    @Override
    public Bitmap loadThumbnail(GridItem item, boolean reload) {
        // Both thumbnail callbacks ignore reload and pass the shared image cache to Util.
        return Util.loadCachedThumbnail(imageCache, item);
    }

    @Override
    public boolean requestThumbnail(GridItem item, boolean reload) {
        return Util.generateThumbnail(imageCache, item);
    }

    @Override
    public List<GridItem> getItems(int type, int subType) {
        // Ignores type and subType: every request gets the full list.
        return items;
    }

    @Override
    public void addListener(BaseFragment.FragmentListener listener) {
    }

    @Override
    public void removeListener(BaseFragment.FragmentListener listener) {
    }

    @Override
    public void onFragmentAttached(BaseFragment fragment) {
    }

    @Override
    public void showFragment(BaseFragment fragment, String title) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public boolean isActive(BaseFragment fragment) {
        // Always true, since this host only ever shows the one fragment.
        return true;
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void setNavigationVisible(boolean visible) {
    }

    /** The grid page: a tap opens the file; the local album has no selection mode. */
    public static class LocalGridFragment extends BaseGridFragment {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null item is ignored.
            GridItem item = getItemAt(position);
            if (item != null) {
                ((LocalAlbumActivity) activity).openItem(item);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> view, View itemView, int position, long id) {
            // Returns true to consume the long press, so it never starts a selection.
            return true;
        }

        @Override
        public Bitmap getThumbnail(GridItem item) {
            // Delegates to the host with reload false.
            return listener.loadThumbnail(item, false);
        }

        /**
         * Empty because the activity pushes data itself in onResume.
         */
        @Override
        public void loadData() {
        }

        @Override
        public void onDataReady() {
        }

        @Override
        public void refreshView() {
        }

        @Override
        public void onClear() {
        }

        @Override
        public void onFragmentChanged(BaseFragment fragment, boolean loading) {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void notifySelectionChanged() {
        }
    }
}
