/*
 * Runs camera file downloads on a two-thread pool. It writes each file to the download directory
 * and registers finished files with the Android media store. enqueue wraps a DownloadJob in a
 * DownloadTask. The task picks a URL and local path, skips the transfer if a file of the expected
 * size exists, and otherwise streams the body while updating the job's sizes and status. Progress,
 * errors and cancellation go to a weakly held listener, and the application is told after each
 * network transfer. shutdownAsync waits for queued work before calling onAllFinished, while
 * cancelAll drops pending work.
 */
package com.oblatix.sports.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.view.View;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.gallery.exif.ExifGpsInfo;
import com.oblatix.sports.international.R;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.workshop.DownloadActivity;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    /**
     * The pool has two fixed threads and an unbounded queue, so submissions are rejected only
     * after shutdown.
     */
    private ThreadPoolExecutor executor = null;

    /**
     * Holding the listener weakly means every notification first checks that it still exists; once
     * it has been collected, events are silently dropped.
     */
    private WeakReference<DownloadListener> listenerRef = null;

    protected DomorApplication application = null;

    public static interface DownloadListener {

        public void onProgress(DownloadJob job);

        public void onError(DownloadJob job);

        public void onCancelled(DownloadJob job);
        
        public void onAllFinished();
    }

    /**
     * Shows a two-button prompt and returns it. The click handler switches on the clicked view's
     * id: id 0 only dismisses, and id 1 dismisses and opens the local album.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing album activity in the back stack instead of
     * stacking a new one.
     */
    public static DialogHelper createAlbumPrompt(final Activity activity, String message) {
        final DialogHelper dialog = DialogHelper.showDialog(activity,
                message, activity.getString(R.string.immediately_view), activity
                        .getString(R.string.not_to_view), true, true, null, new View.OnClickListener() {
                    public void onClick(View clickedView) {
                        switch (clickedView.getId()) {
                        case 0: {
                            DialogHelper.dismissDialog(activity);
                        }
                            break;
                        case 1: {
                            DialogHelper.dismissDialog(activity);
                            Intent intent = new Intent(activity, LocalAlbumActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                            break;
                        }
                    }
                });
        return dialog;
    }

    /**
     * After shutdown or cancelAll, an enqueued job lands here and runs synchronously on the thread
     * that called enqueue.
     */
    private RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            DownloadTask task = (DownloadTask) runnable;

            task.run();
        }

    };

    public DownloadManager(DomorApplication application, DownloadListener downloadListener) {
        executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("download_thread-pool-",
                        10), rejectHandler);
        listenerRef = new WeakReference<DownloadListener>(downloadListener);
        this.application = application;
    }

    /**
     * A single path carries both progress and error events; isError picks onError, otherwise
     * onProgress.
     */
    private void notifyListener(DownloadJob job, boolean isError) {
        DownloadListener downloadListener = listenerRef.get();
        if (downloadListener != null) {
            if (isError) {
                downloadListener.onError(job);
            } else {
                downloadListener.onProgress(job);
            }
        }
    }

    private void notifyCancelled(DownloadJob job) {
        DownloadListener downloadListener = listenerRef.get();
        if (downloadListener != null) {
            downloadListener.onCancelled(job);
        }
    }
    
    /**
     * Goes to the application, not the listener, so it fires whether or not the listener is still
     * alive.
     */
    private void notifyFinished() {
    	application.onDownloadFinished();
    }
    
    /**
     * Shutdown stops new submissions but lets queued tasks finish. The helper thread then waits in
     * three-second rounds until the pool terminates, retrying after an interrupt, and only then
     * calls onAllFinished. The caller's thread is never blocked.
     */
    public void shutdownAsync() {
    	Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				executor.shutdown();
                boolean timeout = true;
				do {
					try {
                        timeout = !executor.awaitTermination(3, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (timeout);
				
				DownloadListener downloadListener = listenerRef.get();
				if (downloadListener != null) {
					downloadListener.onAllFinished();
				}
			}
		});
    	t.start();
    }

    /**
     * Logs one analytics event for type 1 and another for type 2; other types log nothing but are
     * still queued.
     */
    public void enqueue(DownloadJob job) {
        if (job.fileInfo.type == 1) {
        	HiKActionEvent.onEvent(application, "CA_VideoDownload");
        } else if (job.fileInfo.type == 2) {
        	HiKActionEvent.onEvent(application, "CA_PicDownload");
        }
        executor.execute(new DownloadTask(job));
    }

    /**
     * Clearing the queue first drops pending tasks without any onCancelled callback. shutdownNow
     * then interrupts running workers, unless the pool was already shut down.
     */
    public void cancelAll() {
        executor.getQueue().clear();

        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    private class DownloadTask implements Runnable {
        private DownloadJob job = null;

        public DownloadTask(DownloadJob job) {
            this.job = job;
        }

        @Override
        public void run() {
            // A job flagged before it starts only reports cancellation; no directory, connection
            // or file is touched.
            if (job.cancelled) {
                notifyCancelled(job);
                return;
            }
            File dir = new File(FileRepository.downloadDir);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            
            long contentLength = 0;
            String httpUrl = "";
            String fileName = "";

            // The full file is fetched for large jobs and for files without a thumbnail video.
            // Otherwise the reduced version comes from the cif URL, sized by thumSize and saved to
            // the small-file path.
            if (job.largeFile) {
                contentLength = job.fileInfo.size;

                httpUrl = FileRepository.getFileUrl(job.fileInfo.name, job.fileInfo.folderId,
                        job.fileInfo.type);
                fileName = FileRepository.getLargeFilePath(job.fileInfo.id, job.fileInfo.name,
                        job.fileInfo.type, job.fileInfo.folderId);
            } else {
                if (job.fileInfo.hasThmVideo) {
                    contentLength = job.fileInfo.thumSize;

                    httpUrl = FileRepository.getCifUrl(job.fileInfo.name, job.fileInfo.folderId,
                            job.fileInfo.type);
                    fileName = FileRepository.getSmallFilePath(job.fileInfo.id, job.fileInfo.name,
                            job.fileInfo.type, job.fileInfo.folderId);
                } else {
                    contentLength = job.fileInfo.size;

                    httpUrl = FileRepository.getFileUrl(job.fileInfo.name, job.fileInfo.folderId,
                            job.fileInfo.type);
                    fileName = FileRepository.getLargeFilePath(job.fileInfo.id,
                            job.fileInfo.name, job.fileInfo.type, job.fileInfo.folderId);
                }
            }
            Logger.debug("DownloadMgr", "httpUrl===" + httpUrl);
            File file = new File(fileName);
            // An existing file of the expected size counts as already downloaded. Its length becomes
            // both total and downloaded size, with no request and no media record.
            if (file.exists() && file.isFile() && file.length() == contentLength) {
                long fileExistSize = file.length();
                job.totalSize = fileExistSize;
                job.downloadedSize = fileExistSize;
                // This branch calls neither notifyFinished nor the media store, unlike a completed
                // transfer.
                notifyListener(job, false);
            } else {
                try {
                    URL url = new URL(httpUrl);
                    URLConnection conn = url.openConnection();
                    // Asking for identity encoding keeps the reported length equal to the bytes
                    // written, which the size check after the loop depends on.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    long responseLength = (long) conn.getContentLength();
                    // getContentLength gives -1 when the server omits it; then the size from
                    // fileInfo is kept, so 5000 stays 5000.
                    if (responseLength >= 0) {
                        contentLength = responseLength;
                    }
                    // With no usable length, completion cannot be judged, so the job fails with
                    // onError before any file is opened.
                    if (contentLength <= 0) {
                        notifyListener(job, true);
                        return;
                    }
                    job.totalSize = contentLength;
            		
                    job.downloadedSize = 0;
            		job.status = DownloadActivity.DownloadStatus.DOWNLOADING;
                    notifyListener(job, false);
                    int step = 0;
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    File outputFile = new File(fileName);
                    FileOutputStream os = new FileOutputStream(outputFile);
                    while (true) {
                        int count = inputStream.read(buffer);
                        // Cancellation is checked once per read, so a cancelled job stops after at
                        // most one more buffer.
                        if (count == -1 || job.cancelled) {
                            break;
                        }
                        os.write(buffer, 0, count);
                        job.downloadedSize += count;
                        step += count;

                        // Progress is reported about once per mebibyte; with full 8192-byte reads
                        // that is every 128 reads.
                        if (step >= 1024 * 1024) {
                            step = 0;

                            notifyListener(job, false);
                        }
                    }
                    // The final report carries the end size even when fewer than 1 MiB arrived
                    // since the last report.
                    notifyListener(job, false);

                    os.close();

                    // A cancelled or short file is deleted without onError; the task still reaches
                    // notifyFinished below.
                    if (job.cancelled || job.downloadedSize != job.totalSize) {
                        outputFile.delete();
                    } else {
                        //create the media record
                        ContentResolver resolver = application.getContentResolver();
                        ContentValues media = new ContentValues();
                        long dateTaken = job.fileInfo.time;
                        // DATE_TAKEN is stored in milliseconds, the modified and added dates in
                        // seconds; time 1234567 gives 1234.
                        long dateTakenSec = job.fileInfo.time / 1000;
                        media.put(ImageColumns.DATE_TAKEN, dateTaken);
                        media.put(ImageColumns.DATE_MODIFIED, dateTakenSec);
                        media.put(ImageColumns.DATE_ADDED, dateTakenSec);
                        media.put(ImageColumns.DATA, fileName);
                        
                        if (job.fileInfo.type == 1) {
                        	long duration = 0;
                        	double latitude = 0;
                        	double longitude = 0;

                        	// A context of 0 is treated as a failed open, leaving duration and
                        	// coordinates at 0.
                        	int context = LibVideoEditor.openInputFile(fileName, 0);
                        	if (context != 0) { 
                        		duration = LibVideoEditor.getVideoDuration(context);
                        		// Subtitles are sampled once per second, at i*1000 ms. Each must
                        		// split on whitespace into exactly three fields, longitude first
                        		// and latitude second. The scan stops at the first non-zero pair,
                        		// a missing subtitle or a malformed line.
                        		for (int i = 0; i < duration; i++) {
                        			String gpsInfo = LibVideoEditor.getVideoSubtitle(context, i * 1000);
                        			if (gpsInfo == null) {
                        				break;
                        			} else {
                        				String[] latlon = gpsInfo.split("\\s+");
                        				if (latlon != null && latlon.length == 3) {
                        					longitude = Double.parseDouble(latlon[0]);
                        					latitude = Double.parseDouble(latlon[1]);
                        					if (longitude != 0 || latitude != 0) {
                        						break;
                        					}
                        				} else {
                        					break;
                        				}
                        			}
                        		}
                        		LibVideoEditor.closeInputFile(context);
                        	}
                        	
                        	// The loop treats duration as seconds, so the stored value is
                        	// multiplied by 1000. A probe result of 0 falls back to
                        	// fileInfo.duration, so 12 becomes 12000.
                        	media.put(VideoColumns.DURATION, 1000 * (duration == 0 ? job.fileInfo.duration : duration));
                        	media.put(MediaStore.Video.VideoColumns.SIZE, job.totalSize);
                        	media.put(VideoColumns.LATITUDE, latitude);
                        	media.put(VideoColumns.LONGITUDE, longitude);

                            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
                        } else {
                        	 // Pictures take their coordinates from the file's EXIF GPS tags
                        	 // instead of probing subtitles.
                        	 ExifInterface exif = new ExifInterface(fileName);
                             ExifGpsInfo gpsInfo = new ExifGpsInfo(exif);                  
                             media.put(ImageColumns.LATITUDE, gpsInfo.latitude);
                             media.put(ImageColumns.LONGITUDE, gpsInfo.longitude);
                             resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, media);
                        }
                        
                        // Marks the album as changed so that views reading this flag know the
                        // gallery gained an entry.
                        DomorApplication.getInstance().albumChanged = true;
                    }
                    inputStream.close();
                    // Reached after every transfer that got past the length check, whether the
                    // file was kept or deleted.
                    notifyFinished();
                } catch (MalformedURLException e) {
                    // A bad URL and any I/O failure both end in onError. This also covers errors
                    // from the media insert and EXIF reading, which share this try block.
                    notifyListener(job, true);
                    e.printStackTrace();
                } catch (IOException e) {
                    notifyListener(job, true);
                    e.printStackTrace();
                }
            }
        }
    }

}
