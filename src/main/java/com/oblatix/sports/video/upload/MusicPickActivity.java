/*
 * Lets the user pick a local music track, previews it on tap and returns the choice to the caller.
 * The adapter's constructor fills musicList from the media store and marks selectedIndex when a
 * row matches the URI in the launching intent. onItemClick updates selectedIndex and plays the
 * track in a single MediaPlayer, which onPause, onDestroy and every button click release.
 * Confirming with a selection sets RESULT_OK with the track's content URI as data and its file
 * path in the path extra.
 */
package com.oblatix.sports.video.upload;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

import java.util.ArrayList;

public class MusicPickActivity extends RootActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private MusicListAdapter musicAdapter = null;
    private ListView listView = null;
    private Topbar topbar;
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * Shared by the activity and the adapter; it is filled in the adapter constructor and indexed
     * by list position everywhere else.
     */
    private ArrayList<MusicItem> musicList = new ArrayList<MusicPickActivity.MusicItem>();
    private MediaPlayer mPlayer = null;

    static class MusicItem {
        String title;
        Uri uri;
        String path;
    }

    private Uri selectedUri;
    /**
     * -1 means nothing is selected; confirm does nothing until this is 0 or more.
     */
    private int selectedIndex = -1;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_pick);
        Intent intent = getIntent();
        selectedUri = intent.getData();
        // Creating the adapter runs the media query, fills musicList and reads selectedUri, so it
        // must follow the read of the intent data and come before the emptiness checks below.
        musicAdapter = new MusicListAdapter(this);
        listView = (ListView) findViewById(R.id.list_music);
        listView.setAdapter(musicAdapter);
        listView.setOnItemClickListener(this);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.hideButtons();
        topbar.setTitle(R.string.local_music);
        emptyView = (TextView) findViewById(R.id.empty_music_tv);
        findViewById(R.id.image_back_bottom).setVisibility(View.GONE);
        findViewById(R.id.image_next_bottom).setVisibility(View.GONE);
        cancelButton = (TextView) findViewById(R.id.text_back_bottom);
        confirmButton = (TextView) findViewById(R.id.text_select_bottom);
        // With no matching tracks, the list and the confirm button hide and the empty text shows;
        // otherwise the reverse holds.
        confirmButton.setVisibility(musicList != null && musicList.size() > 0 ? View.VISIBLE : View.GONE);
        listView.setVisibility(musicList != null && musicList.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(musicList != null && musicList.size() > 0 ? View.GONE : View.VISIBLE);

        cancelButton.setText(R.string.cancel);
        confirmButton.setText(R.string.select_finish);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Frees the native player if a pause or click has not already done so.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicItem item = musicList.get(position);
        selectedIndex = position;
        // Rows are redrawn before playback starts, so the selection mark moves to the tapped row
        // even if playback then fails.
        musicAdapter.notifyDataSetChanged();
        try {
            // On the first tap, MediaPlayer.create returns an already prepared player, so start
            // can follow directly.
            if (mPlayer == null)
                mPlayer = MediaPlayer.create(this, item.uri);
            else {
                // Later taps reuse the player: stop and reset bring it back to idle before
                // setDataSource, and start waits for the asynchronous prepare, hence the early
                // return.
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.setDataSource(this, item.uri);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.start();
                    }
                });
                mPlayer.prepareAsync();
                return;
            }
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Releasing here stops the preview when the screen leaves the foreground; the next tap
        // then creates a fresh player.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    private class MusicListAdapter extends BaseAdapter {
        LayoutInflater inflater = null;

        public MusicListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Clearing first keeps the list from doubling if an adapter is constructed again.
            musicList.clear();

            String[] STAR = {
                    BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.DURATION
            };

            // only music tracks longer than 90 seconds
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, STAR, "is_music>0 and duration > 90000", null, null);

            // query can return null, in which case the list stays empty and the empty text shows.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            MusicItem item = new MusicItem();
                            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                            item.title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                            item.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                            // Matching is done on the URI's string form; selectedIndex takes the
                            // index the item is about to receive, so the third track added gets 2.
                            if (selectedUri != null && selectedUri.toString().equals(item.uri.toString())) {
                                selectedIndex = musicList.size();
                            }
                            item.path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                            musicList.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closing in finally releases the cursor even if a column read throws.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return musicList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return musicList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Ids are the position plus one, so the first row has id 1; onItemClick uses the
            // position, not this id.
            return arg0 + 1;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.music_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text_name);
            ImageView img = (ImageView) convertView.findViewById(R.id.music_item_img);
            textView.setText(musicList.get(arg0).title);
            // The image's enabled state marks the selected row, and because it is set on every
            // call, recycled views never keep a stale mark.
            if (selectedIndex == arg0) {
                img.setEnabled(true);
            } else {
                img.setEnabled(false);
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View view) {
        // Any button click stops the preview first.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (view == cancelButton) {
            finish();
        } else if (view == confirmButton) {
            // Without a selection, confirm leaves the screen open and sets no result.
            if (selectedIndex >= 0) {
                MusicItem item = musicList.get(selectedIndex);
                Intent intent = new Intent();
                Logger.debug("MusicPickActivity", "mUri===" + item.uri);
                intent.setData(item.uri);
                // The caller gets both the content URI and the file path of the chosen track.
                intent.putExtra("path", item.path);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
