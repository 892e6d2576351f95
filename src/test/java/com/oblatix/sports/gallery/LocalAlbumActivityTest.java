/*
 * Checks LocalAlbumActivity's grid, built from MediaStore rows that TestMedia inserts into a
 * Robolectric content provider. Only files under FileRepository.downloadDir appear, newest first,
 * grouped under day headers, and taps open the player or a photo pager. Further tests pin the
 * hours in a video's length label and the empty-album text. TestMedia.idle lets the activity's
 * background loading finish before views are read.
 */
package com.oblatix.sports.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.oblatix.sports.app.PlayerActivity;
import com.oblatix.sports.common.TestMedia;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.gallery.widget.stickygridheaders.StickyGridHeadersGridView;
import com.oblatix.sports.international.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalAlbumActivityTest {
    /**
     * DAY is one day in milliseconds; T is a fixed base time, and the entries are offset from it.
     */
    private static final long DAY = 24 * 3600 * 1000L, T = 1765800000000L;

    @Test
    public void listsTheAppsFilesByDateAndOpensThem() throws Exception {
        // MediaStore URIs use the authority "media", so registering TestMedia.Store there makes
        // the activity's queries reach it.
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        File dir = new File(FileRepository.downloadDir);
        dir.mkdirs();
        // insert returns the row id, used below as the click id; the last argument is the length
        // in milliseconds, as the 3725000 → 01:02:05 case shows.
        long v1 = TestMedia.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                TestMedia.video(new File(dir, "V1.MP4"), 3, 25, true), T, 3000);
        TestMedia.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                TestMedia.video(new File(dir, "V2.MP4"), 2, 25, false), T + 60000, 2000);
        TestMedia.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                TestMedia.photo(new File(dir, "P1.JPG")), T + DAY, 0);
        // not the app's: a photo elsewhere on the phone
        TestMedia.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                TestMedia.photo(File.createTempFile("other", ".jpg")), T, 0);

        LocalAlbumActivity album = Robolectric.setupActivity(LocalAlbumActivity.class);
        TestMedia.idle();
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) album.findViewById(R.id.grid_album);
        ListAdapter cells = grid.getAdapter();
        List<GridItem> items = new ArrayList<GridItem>();
        List<Integer> positions = new ArrayList<Integer>();
        // The adapter mixes headers with GridItems; only the items are kept, with their adapter
        // positions for the clicks.
        for (int i = 0; i < cells.getCount(); i++) {
            if (cells.getItem(i) instanceof GridItem) {
                items.add((GridItem) cells.getItem(i));
                positions.add(i);
            }
        }
        assertEquals(3, items.size());
        // Newest first: P1 at T + DAY, then V2 at T + 60000, then V1 at T; the two videos, a
        // minute apart, share a header and the photo a day later gets its own.
        assertEquals("P1.JPG", items.get(0).name);
        assertEquals("V2.MP4", items.get(1).name);
        assertEquals("V1.MP4", items.get(2).name);
        assertEquals(items.get(1).headerId, items.get(2).headerId);
        assertFalse(items.get(0).headerId == items.get(1).headerId);

        // a video opens the player on the local file
        grid.performItemClick(null, positions.get(2), v1);
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The default here is true, so reading false proves the activity set the extra for a local
        // file.
        assertFalse(play.getBooleanExtra("album-online", true));
        assertEquals(v1, play.getLongExtra("file_id", 0));

        // a photo opens the pager; back closes it
        grid.performItemClick(null, positions.get(0), 0);
        ViewPager pager = (ViewPager) album.findViewById(R.id.local_album_viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The pager holds only the photo, since the album has one.
        assertEquals(1, pager.getAdapter().getCount());
        // Lets the image load finish so the page's ImageView has a drawable.
        TestMedia.idle();
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        album.onBackPressed();
        // Back hides the pager rather than leaving the album.
        assertEquals(View.GONE, pager.getVisibility());
    }

    /** A video's length in its cell keeps its hours, in a zone half an hour off UTC too. */
    @Test
    public void aVideoCellShowsItsHoursInAHalfHourZone() throws Exception {
        // The default zone is JVM-wide, so it is saved and restored in finally for the tests that
        // follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Robolectric.setupContentProvider(TestMedia.Store.class, "media");
            File dir = new File(FileRepository.downloadDir);
            dir.mkdirs();
            TestMedia.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    TestMedia.video(new File(dir, "LONG.MP4"), 1, 25, false), T, 3725000);
            LocalAlbumActivity album = Robolectric.setupActivity(LocalAlbumActivity.class);
            TestMedia.idle();
            StickyGridHeadersGridView grid = (StickyGridHeadersGridView) album.findViewById(R.id.grid_album);
            int p = 0;
            // Skips header positions to reach the first real cell.
            while (!(grid.getAdapter().getItem(p) instanceof GridItem)) {
                p++;
            }
            // The cell is built straight from the adapter, so its text is read without depending
            // on the grid's layout.
            View cell = grid.getAdapter().getView(p, null, grid);
            assertEquals("01:02:05", ((TextView) cell.findViewById(R.id.text_count)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anEmptyAlbumShowsItsEmptyText() throws Exception {
        // The provider is empty, so the album has no rows and shows its empty text.
        Robolectric.setupContentProvider(TestMedia.Store.class, "media");
        LocalAlbumActivity album = Robolectric.setupActivity(LocalAlbumActivity.class);
        TestMedia.idle();
        TextView empty = (TextView) album.findViewById(R.id.empty_album);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(album.getString(R.string.no_album), empty.getText().toString());
    }
}
