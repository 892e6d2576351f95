/*
 * Creates one DownloadJob per file in the application's download data, lists them, and hands each
 * to a DownloadManager, which reports back through the listener methods. Every callback and every
 * row cancel goes through update. update stores the status and, on the UI thread, refreshes the
 * list and checks whether any job is still waiting or downloading. Once none is, a prompt with the
 * number of finished files appears, only once. Leaving the screen cancels all jobs.
 */
package com.oblatix.sports.workshop;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The download list: downloads the files of DomorApplication.downloadData (originals when the
 * extra IS_DOWNLOAD_LARGEFILE is true, small versions otherwise), one row of progress per file.
 */
public class DownloadActivity extends RootActivity implements DownloadManager.DownloadListener,
        Topbar.TopbarListener {

    public enum DownloadStatus {
        WAITING, DOWNLOADING, FINISHEED, FAILED
    }

    /** One file to download and its progress. */
    public static class DownloadJob {
        public FileItem fileInfo;
        public boolean largeFile;
        /**
         * Volatile, so a write on one thread, such as a cancel from the UI, is seen by another
         * thread reading the job.
         */
        public volatile boolean cancelled;
        /**
         * Byte counts; the list shows them in KiB.
         */
        public long totalSize;
        public long downloadedSize;
        public volatile DownloadStatus status = DownloadStatus.WAITING;

        public void cancel() {
            cancelled = true;
        }
    }

    private final List<DownloadJob> jobs = new ArrayList<DownloadJob>();
    private DownloadManager downloadManager;
    private BaseAdapter adapter;
    /**
     * Limits the completion prompt to one per screen.
     */
    private boolean promptShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);
        Topbar topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.download_to_local);
        topbar.hideRight();
        topbar.setOnTopbarClickListener(this);
        adapter = new JobAdapter();
        ((ListView) findViewById(R.id.list_media)).setAdapter(adapter);
        // A missing extra means originals.
        boolean large = getIntent().getBooleanExtra("IS_DOWNLOAD_LARGEFILE", true);
        downloadManager = new DownloadManager(mApp, this);
        for (FileItem item : mApp.downloadData.fileItems) {
            DownloadJob job = new DownloadJob();
            job.fileInfo = item;
            job.largeFile = large;
            jobs.add(job);
            downloadManager.enqueue(job);
        }
    }

    @Override
    protected void onDestroy() {
        for (DownloadJob job : jobs) {
            job.cancel();
        }
        downloadManager.cancelAll();
        super.onDestroy();
    }

    private void update(DownloadJob job, DownloadStatus status) {
        // The status is set on the calling thread; the refresh and the check run on the UI thread
        // through runOnUiThread.
        job.status = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                int finished = 0;
                for (DownloadJob j : jobs) {
                    if (j.status == DownloadStatus.WAITING || j.status == DownloadStatus.DOWNLOADING) {
                        // Any job still waiting or downloading ends the check with no prompt.
                        return;
                    }
                    // Failed jobs count as done but not as finished: 4 finished and 1 failed give
                    // a prompt for 4.
                    finished += j.status == DownloadStatus.FINISHEED ? 1 : 0;
                }
                // A finishing activity gets no prompt.
                if (!promptShown && !isFinishing()) {
                    promptShown = true;
                    DownloadManager.createAlbumPrompt(DownloadActivity.this,
                            getString(R.string.download_finished, finished));
                }
            }
        });
    }

    @Override
    public void onProgress(DownloadJob job) {
        // DownloadManager reports a cancelled job once more through onProgress when its loop stops
        boolean done = job.totalSize > 0 && job.downloadedSize == job.totalSize;
        // A cancelled job is FAILED even if all its bytes arrived. Otherwise equal nonzero sizes,
        // such as 2048 of 2048, mean finished, and anything less means downloading.
        update(job, job.cancelled ? DownloadStatus.FAILED : done ? DownloadStatus.FINISHEED : DownloadStatus.DOWNLOADING);
    }

    @Override
    public void onError(DownloadJob job) {
        update(job, DownloadStatus.FAILED);
    }

    @Override
    public void onCancelled(DownloadJob job) {
        update(job, DownloadStatus.FAILED);
    }

    /**
     * Completion is detected in update instead, by scanning the job statuses.
     */
    @Override
    public void onAllFinished() {
    }

    @Override
    public void onTopbarLeftClick() {
        finish();
    }

    /**
     * Empty, because the right button is hidden in onCreate.
     */
    @Override
    public void onTopbarRightClick() {
    }

    private class JobAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jobs.size();
        }

        @Override
        public Object getItem(int position) {
            return jobs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.download_list_item, parent, false);
            }
            final DownloadJob job = jobs.get(position);
            ((TextView) view.findViewById(R.id.text_filename)).setText(job.fileInfo.name);
            ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
            // Shifted down to KiB so the sizes fit an int: 3 GiB, 3221225472 bytes, becomes
            // 3145728.
            bar.setMax((int) (job.totalSize >> 10));
            bar.setProgress((int) (job.downloadedSize >> 10));
            ((TextView) view.findViewById(R.id.text_progress)).setText(job.status == DownloadStatus.FAILED
                    ? getString(R.string.error) : job.status == DownloadStatus.FINISHEED
                    ? getString(R.string.download_finish) : "");
            View cancel = view.findViewById(R.id.img_cancel_download);
            // Hidden only for finished jobs; a failed job keeps its cancel icon.
            cancel.setVisibility(job.status == DownloadStatus.FINISHEED ? View.GONE : View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets cancelled and marks the row FAILED at once, so it counts as done for
                    // the prompt.
                    job.cancel();
                    update(job, DownloadStatus.FAILED);
                }
            });
            return view;
        }
    }
}
