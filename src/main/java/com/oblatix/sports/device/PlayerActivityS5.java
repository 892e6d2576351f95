/*
 * Plays one camera video, picked by the "file_id" extra, through a MediaPlayer drawn on a
 * SurfaceView, and lets the user download, clip or delete it. onCreate loads the file record and
 * hands the play URL to the seek bar, while surfaceCreated marks the surface ready; whichever
 * finishes second calls initPlayer, which prepares the source asynchronously. onPrepared starts
 * playback and a handler loop that moves the seek bar every 30 ms. Downloads go through a
 * DownloadManager whose progress callbacks drive a progress dialog on the UI thread. Deletion
 * sends command 1281 through the device client on a background thread, then removes the local
 * record and closes the page.
 */
package com.oblatix.sports.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.CommandListener;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.common.WindowSizeWatcher;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.CameraFileDeleteEvent;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.LoadingDialog2;
import com.oblatix.sports.widget.ProgressDialog;
import com.oblatix.sports.widget.SeekbarWithTag;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.workshop.DownloadActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The activity registers itself as the callback for the player, the surface, the seek bar, the top
 * bar, the download manager and the device client, so all those callbacks work on the same fields
 * below.
 */
public class PlayerActivityS5 extends RootActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener, CommandListener, WindowSizeWatcher.SizeChangeListener, DownloadManager.DownloadListener, SeekbarWithTag.SeekListener, Topbar.TopbarListener {
    private RelativeLayout videoFrame;
    private Topbar topbar;
    private ImageView clipButton;
    private ImageView downloadButton;
    private ImageView deleteButton;
    protected SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Created anew by each startDownload and read by onProgress; it is null until the first
     * download, which is why onProgress checks it.
     */
    private ProgressDialog downloadDialog;
    /**
     * The most recently enqueued job; the progress dialog's cancel button cancels this one.
     */
    private DownloadActivity.DownloadJob downloadJob;
    private LoadingDialog2 loadingDialog;
    private SeekbarWithTag seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Whole seconds, truncated from milliseconds in onPrepared; for example 65,900 ms becomes 65.
     */
    private int durationSeconds = 0;
    /**
     * Signalled by onResponse when a reply to command 1281 arrives.
     */
    protected WaitObject waitObject = new WaitObject();
    /**
     * Last rval seen by onResponse, negative values included; volatile so a write on one thread is
     * visible to readers on another.
     */
    protected volatile int resultCode = 0;
    private DownloadManager dataManager = null;


    /*
    支持在线回放，删除，下载，裁切
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set in onDestroy; onPrepared returns at once when it is true, so a prepare callback arriving
     * after teardown starts nothing.
     */
    private volatile boolean destroyed = false;
    /**
     * Width and height start as screen width at 16:9 and are replaced by the real video size in
     * onVideoSizeChanged; every aspect update reads these two.
     */
    private int videoWidth;
    private int videoHeight;
    private ImageView playButton = null;
    /**
     * System UI flags captured in onCreate and written back in onDestroy.
     */
    private int savedUiVisibility = 0;


    /**
     * Messages go through PlayerHandler, which drops them when getOwner returns null.
     */
    protected final Handler handler = new PlayerHandler(this);
    /**
     * surfaceReady and fileLoaded must both be true before initPlayer runs; each is set on its own
     * path, and the later one starts the player.
     */
    private boolean surfaceReady = false;
    private boolean fileLoaded = false;
    private FileItem fileItem = null;
    private String filePath = null;
    private View mainFrame = null;
    /**
     * Becomes true on the first onPrepared; the clip button does nothing until then.
     */
    private boolean playable = false;
    private View controlBar = null;
    /**
     * The holder from surfaceCreated, cleared in surfaceDestroyed; onSizeChanged reapplies the
     * aspect only while it is non-null.
     */
    private SurfaceHolder activeSurfaceHolder;

    private static class PlayerHandler extends WeakHandler<PlayerActivityS5> {
        public PlayerHandler(PlayerActivityS5 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The owner may no longer be available, in which case the message is ignored.
            PlayerActivityS5 activity = getOwner();
            if(activity != null) {
                activity.handleMessage3(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_s5);
        // Read before anything changes the flags, so onDestroy can restore the original state.
        savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // Gives a default size before any video size is known, so updateVideoLayout below has
        // numbers to use.
        computeVideoSize();
        // The watcher reports window size changes to onSizeChanged; the instance itself is not
        // kept.
        new WindowSizeWatcher(this, this);
        Intent intent = getIntent();

        mainFrame = findViewById(R.id.player_main_frame);

        playButton = (ImageView)this.findViewById(R.id.image_play);
        playButton.setOnClickListener(this);

        videoFrame = (RelativeLayout) this.findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video only pauses; resuming goes through playButton, and
                // updatePlayButton shows that button while paused.
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                updatePlayButton();
            }
        });
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        // With this callback in place, surfaceCreated later becomes the second path into
        // initPlayer.
        surfaceHolder.addCallback(this);
        currentTimeView = (TextView) findViewById(R.id.current_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);


        downloadButton = (ImageView) this.findViewById(R.id.btn_download);
        clipButton = (ImageView) this.findViewById(R.id.btn_clip);
        deleteButton=(ImageView) this.findViewById(R.id.btn_delete);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setOnTopbarClickListener(this);
        downloadButton.setOnClickListener(this);
        clipButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);



        seekBar = (SeekbarWithTag) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarWithTagChangeListener(this);

        controlBar = findViewById(R.id.control_bar);


        updateVideoLayout(getResources().getConfiguration().orientation);
        // Passing this as listener routes download progress, errors and cancellation to the
        // callbacks below.
        dataManager = new DownloadManager(DomorApplication.getInstance(), this);

        // Must run after seekBar and topbar are found, since it sets their tags and title; if the
        // record is missing it finishes the activity and returns with filePath still null.
        loadFileInfo();




        // The loading dialog stays up until onPrepared dismisses it.
        loadingDialog = new LoadingDialog2(this, true, true);
        loadingDialog.show();
        loadVideoFile();

    }

    private void loadVideoFile() {
        // The seek bar receives the same URL the player will open.
        seekBar.setVideoFile(filePath);
    }

    protected void loadFileInfo() {
        // A missing extra yields id 0, which is looked up like any other id.
        long fileId = getIntent().getLongExtra("file_id", 0);
        fileItem = FileRepository.getInstance().getFile(fileId);
        if(fileItem == null) {
            finish();
            return;
        }

        seekBar.setTags(FileRepository.getInstance().getTags(fileItem.id));

        // getPlayUri chooses between the reduced and the full-size stream.
        filePath = getPlayUri(fileItem);

        topbar.setTitle(Util.formatRelativeDate((Context) this, fileItem.time));

        fileLoaded = true;

        //初始化播放器前须要加载surface和文件
        if(fileLoaded && surfaceReady) {
            initPlayer();
        }
    }

    private void initPlayer() {
        // The null guard means that if both paths call this, only one player is created; listeners
        // are set before prepareSource so onPrepared and onError receive the result.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // With a null path the player exists but is never prepared. The display is attached by
            // surfaceChanged, not here.
            if(filePath != null) {
                prepareSource();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lets onResponse receive device replies; it is removed in onStop, not
        // onPause.
        registerListener(this);
        surfaceView.setKeepScreenOn(true);
        // Starts the progress loop, which reposts itself every 30 ms until onPause removes message
        // 2.
        handler.sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(surfaceView != null) {
            surfaceView.setKeepScreenOn(false);
        }
        if(mediaPlayer != null) {
            // Pauses rather than stops, so the position is kept for the play button to resume
            // from.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            updatePlayButton();
        }
        handler.removeMessages(2);
    }

    private void computeVideoSize() {
        DisplayMetrics dm = new DisplayMetrics();
        // Height is width times 9/16, truncated: a 1080-pixel-wide screen gives 607.
        videoWidth = getResources().getDisplayMetrics().widthPixels;
        videoHeight = (int)(videoWidth * 9f / 16f);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so replies stop reaching this page once it is hidden.
        unregisterListener(this);
        super.onStop();
    }

    protected void registerListener(CommandListener listener) {
        if(mApp.deviceClient != null) {
            mApp.deviceClient.addListener(listener);
        }
    }

    protected void unregisterListener(CommandListener listener) {
        if(mApp.deviceClient != null) {
            mApp.deviceClient.removeListener(listener);
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        // Calls the superclass directly, since this class's own onBackPressed routes here and
        // would otherwise loop.
        super.onBackPressed();
    }

    @Override
    public void onTopbarLeftClick() {
        exitPage();
    }

    @Override
    public void onTopbarRightClick() {
        // Pauses, refreshes the button, then calls onPlaybackStopped, whose body is empty.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        updatePlayButton();
        onPlaybackStopped();
    }



    void handleMessage3(Message msg) {
        // Only what 2, the progress tick, is acted on; any other value, such as 200, falls to
        // default.
        switch (msg.what) {
            case 2:
                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // The bar and the label update only while playing, but the tick reschedules
                    // itself either way.
                    int current = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(current);
                    currentTimeView.setText(Util.formatTime(current, "HH:mm:ss"));
                }
                // Clearing pending ticks first keeps a single tick queued even when onResume and
                // onPrepared both post message 2.
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 30);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            onDownloadClick();

        } else if (v == clipButton) {
            // Toggles playback, re-queues message 200 for 5000 ms, then opens ClipCameraVideo for
            // this file id, flagged as online and not in edit mode.
            if(playable) {
                handler.removeMessages(200);
                handler.sendEmptyMessageDelayed(200, 5000);
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    playButton.setVisibility(View.GONE);
                }
                updatePlayButton();
                Intent intent = new Intent(this, ClipCameraVideo.class);
                intent.putExtra("file_id",fileItem.id);
                intent.putExtra("album-online", true);
                intent.putExtra("album-edit", false);
                startActivity(intent);

            }
        }else if (v== deleteButton){
            Logger.debug("PlayerActivity","mBtnDelete");
            handler.removeMessages(200);
            // Nothing is deleted until the confirmation dialog reports the OK choice.
            confirmDelete(fileItem);
        } else if(playButton == v) {//resume player
             mediaPlayer.start();
             playButton.setVisibility(View.GONE);
             updatePlayButton();
        }

    }

    private void updatePlayButton() {
        // The play button shows whenever the player is not playing; every caller needs mediaPlayer
        // to exist.
        if(mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    private void onPlaybackStopped() {
    }

    public void confirmDelete(final FileItem item) {
        DialogHelper.showDialog(
                this,
                getString(R.string.delete_the_file),
                getString(R.string.ok),
                getString(R.string.cancel), true, true,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // DialogHelper reports the choice as view id 0 or 1; both ids dismiss the
                        // dialog and send message 200, and only id 1 deletes.
                        switch (view.getId()) {
                            case 0: {
                                DialogHelper.dismissDialog(PlayerActivityS5.this);
                                handler.sendEmptyMessage(200);
                                break;
                            }
                            case 1: {
                                DialogHelper.dismissDialog(PlayerActivityS5.this);
                                deleteFile(item);
                                handler.sendEmptyMessage(200);

                                break;
                            }
                        }
                    }
                });
    }



    public void showDownloadOptions(final FileItem item, long largeSize, long smallSize) {
        // The free phone space is formatted into the subtitle shown in every case.
        String availableSpace = String.format(getString(R.string.phone_free_space), FileRepository.getInstance().formatSize(this, FileRepository.getFreeSpace()));
        CharSequence title = null;
        // A clip up to 1080 lines and 60 fps gets the plain title; 2160 lines or 120 fps adds the
        // cannot-process subtitle.
        if (item.height <= 1080 && item.rate <= 60) {
            title = Util.formatTitleWithSubtitle(this, R.string.download_File_type, availableSpace);
        } else {
            title = Util.formatTitleWithTwoSubtitles(this, R.string.download_File_type, getString(R.string.can_not_process_video), availableSpace);
        }

        CharSequence largeItem = Util.formatTitleWithSubtitle(this, R.string.download_largeFile, FileRepository.getInstance().formatSize(this, largeSize));
        CharSequence smallItem = null;
        // Without small-download support the second item stays null and is passed to the dialog as
        // null.
        if (FileRepository.canDownloadSmall(item)) {
            smallItem = Util.formatTitleWithSubtitle(this, R.string.download_smallFile, FileRepository.getInstance().formatSize(this, smallSize));
        }
        DialogHelper.showDialog(
                this,
                title,
                largeItem,
                smallItem,
                true,
                true,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Id 0 matches the second item, smallItem, and starts the small download;
                        // id 1 matches the first, largeItem.
                        switch (view.getId()) {
                            case 0: {
                                DialogHelper.dismissDialog(PlayerActivityS5.this);
                                startDownload(item, true);
                                break;
                            }
                            case 1: {
                                DialogHelper.dismissDialog(PlayerActivityS5.this);
                                startDownload(item, false);
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    public void onSeekStart(SeekbarWithTag bar) {
        // Dragging cancels the pending message 200.
        handler.removeMessages(200);
    }

    @Override
    public void onSeekProgress(SeekbarWithTag bar, int progress, boolean fromUser) {
        // Only user moves reach the player; the progress value is passed to seekTo as a
        // millisecond position.
        if(fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onProgress(final DownloadActivity.DownloadJob job) {
        // Posted to the UI thread because the dialog is a view and must be updated there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(downloadDialog != null && downloadDialog.isShowing()) {
                    // Bytes shifted right by 10 give KiB, the same unit as the dialog maximum set
                    // in startDownload: 5,242,880 bytes shows as 5120.
                    downloadDialog.setProgress((int) (job.downloadedSize >> 10), true);
                    // Completion needs a positive total equal to the downloaded size, so a job
                    // whose total is still 0 never finishes here.
                    if(job.totalSize > 0 && job.totalSize == job.downloadedSize) {
                        job.fileInfo.downloadState = 1;
                        job.status = DownloadActivity.DownloadStatus.FINISHEED;
                        downloadDialog.dismiss();
                        // Flags the application that the album content has changed before the
                        // prompt is shown.
                        DomorApplication.getInstance().albumChanged = true;

                        String mPromptInfo = getString(R.string.download_finish);
                        DownloadManager.createAlbumPrompt(PlayerActivityS5.this,mPromptInfo);

                    }
                }
            }
        });
    }



    @Override
    public void onAllFinished() {
    }

    @Override
    public void onError(DownloadActivity.DownloadJob job) {
        // Any download error closes the open dialog.
        DialogHelper.dismissDialog(this);
    }

    @Override
    public void onCancelled(DownloadActivity.DownloadJob job) {
    }

    @Override
    public boolean onResponse(JSONObject result, int command, int rval) {
        // Stored before the sign check, so failures are recorded too.
        resultCode = rval;
        // A negative rval returns true at once and skips the command switch.
        if (rval < 0) {
            return true;
        }
        switch (command) {
            // 1281 is the command deleteFile sends; signal wakes whatever waits on waitObject.
            case 1281:
                Logger.debug("PlayerActivity", "CommandDef.AMBA_DEL_FILE==" + result.toString());
                waitObject.signal();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onStatusChange(int status) {
        return false;
    }

    @Override
    public boolean onNotify(JSONObject json) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Restores the flags saved in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

        if(seekBar != null) {
            seekBar.release();
        }

        // The flag is set before the player is released, so a late onPrepared returns instead of
        // starting it.
        destroyed = true;
        // Pending downloads are cancelled before the manager reference is dropped.
        dataManager.cancelAll();
        dataManager = null;
        if(mediaPlayer != null) {
            // Stopped, released and cleared so no later callback uses a freed player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    // 全部结束的
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Reaching the end of the video closes the page.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(destroyed) return;
        if(!playable) {
            playable = true;
        }
        // mp is the same player as mediaPlayer and starts immediately after preparation.
        mp.start();

        // getDuration is in milliseconds; dividing by 1000 truncates.
        durationSeconds = (int)(mediaPlayer.getDuration() / 1000);
        seekBar.setDuration(durationSeconds);
        // The label is built from whole seconds: 65,900 ms becomes 65 s, then 65,000 ms, shown as
        // 00:01:05.
        totalTimeView.setText(Util.formatTime(durationSeconds * 1000, "HH:mm:ss"));
        // Starts the 30 ms progress tick, which handleMessage3 keeps going.
        handler.sendEmptyMessageDelayed(2, 30);
        handler.sendEmptyMessageDelayed(200, 5000);
        if(loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The control bar is shown only once a duration is known.
        controlBar.setVisibility(View.VISIBLE);
        updatePlayButton();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();//播放异常的时候，关闭该页面
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The size is read back from the player rather than from the callback arguments, then the
        // surface aspect is reapplied.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        Util.applySurfaceAspect(this, surfaceView, videoWidth, videoHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.debug("PlayerActivity", "w = " + w + ",h = " + h + ",oldW = " + oldw + ",oldH = " + oldh);
        // Skipped while no surface exists or when the new height is 0.
        if(activeSurfaceHolder != null && h != 0) {
            Util.applySurfaceAspect(this, surfaceView, videoWidth, videoHeight);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Any open dialog is closed when the configuration changes.
        DialogHelper.dismissDialog(this);
        updateVideoLayout(config.orientation);
    }

    private void updateVideoLayout(int orientation) {
        // The aspect depends only on the stored video size; the orientation argument is not read.
        Util.applySurfaceAspect(this, surfaceView, videoWidth, videoHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activeSurfaceHolder = holder;
        surfaceReady = true;
        // Second path into initPlayer: runs only when the file record is already loaded.
        if(fileLoaded && surfaceReady) {
            initPlayer();
        }
    }

    // Surface发生改变的时候，比如在翻转屏幕的时候
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(mediaPlayer != null) {
            // The display is attached here because surfaceChanged follows surfaceCreated, and it
            // re-attaches a surface that has been recreated.
            mediaPlayer.setDisplay(holder);
        }
    }
    // Surface销毁的时候，把SurfaceHolder也清空了
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is not released here; when the surface comes back, initPlayer skips the
        // existing player and surfaceChanged attaches the new holder.
        activeSurfaceHolder = null;
        surfaceReady = false;

    }

    private void prepareSource() {
        boolean hasError = false;
        try {
            // Reset returns the player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath.replaceAll("file://",""));
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            hasError = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            hasError = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            hasError = true;
        } catch (IOException e) {
            e.printStackTrace();
            hasError = true;
        }
        // Any of the four exceptions closes the page.
        if (hasError) {
            finish();
        }
    }
    private void startDownload(FileItem fileItem, boolean isSmallFile) {
        // Playback pauses before any download dialog appears.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayButton();
        }
        // The small path is used only when both the small option was chosen and the item has a
        // reduced video; otherwise the large path is used.
        String url = isSmallFile && fileItem.hasThmVideo ? FileRepository.getSmallFilePath(fileItem.id, fileItem.name, fileItem.type, fileItem.folderId) : FileRepository.getLargeFilePath(fileItem.id, fileItem.name, fileItem.type, fileItem.folderId);
        File file = new File(url);
        // A whole local file only shows a toast; nothing is downloaded.
        if (file.isFile() && file.length() == FileRepository.getFileSize(fileItem, !isSmallFile)) {
            ToastUtil.show(this, R.string.file_exist);
        } else {
            // The second argument asks for the large size, hence the negation of isSmallFile.
            long size = FileRepository.getFileSize(fileItem, !isSmallFile);
            // When storage is short, no dialog or job is created.
            if (Util.checkStorageSpace(this, size)) {
                // The dialog maximum is the size in KiB, matching the progress units used in
                // onProgress.
                downloadDialog = new ProgressDialog(this, getResources().getString(R.string.download_to_local), getResources().getString(R.string.cancel), (int) (size >> 10), false, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadDialog.dismiss();
                        if (downloadJob != null) {
                            downloadJob.cancel();
                        }
                    }
                });

                downloadDialog.setProgress(0, true);
                downloadDialog.show();
                downloadJob = new DownloadActivity.DownloadJob();
                downloadJob.fileInfo = fileItem;
                // largeFile is the opposite of isSmallFile, so the manager fetches the variant
                // chosen in the dialog.
                downloadJob.largeFile = !isSmallFile;
                dataManager.enqueue(downloadJob);
            }
        }
    }


    //点击下载调用
    private void onDownloadClick() {
        //如果正在播放，首先暂停播放
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        updatePlayButton();
        // Both sizes are fetched up front so the dialog can show them beside each choice.
        long largeSize = FileRepository.getFileSize(fileItem, true);
        long smallSize = FileRepository.getFileSize(fileItem, false);

        showDownloadOptions(fileItem, largeSize, smallSize);

    }
    private String getPlayUri(final FileItem item) {
        // Items with a reduced video play the reduced URL, otherwise the full file URL; the string
        // is parsed and turned back into text.
        return Uri.parse(item.hasThmVideo ? FileRepository.getCifUrl(item.name, item.folderId, item.type) : FileRepository.getFileUrl(item.name, item.folderId, item.type)).toString();
    }
    private void deleteFile(final FileItem item) {
        // onPreExecute shows a loading dialog, doInBackground deletes, and onPostExecute updates
        // the UI and closes the page on success.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPostExecute(Integer result) {
                // The loading dialog closes whatever the result.
                LoadingDialog.dismiss(PlayerActivityS5.this);

                // A negative result only shows an error toast; the page stays open.
                if (result.intValue() < 0) {
                    ToastUtil.show(PlayerActivityS5.this, R.string.delete_file_error);
                } else {
                    //sql数据库上删除
                    FileRepository.getInstance().deleteFile(item.id);
                    // The application and EventBus subscribers are told a camera file was removed.
                    DomorApplication.getInstance().onCameraFileDeleted();
                    EventBus.getDefault().post((new CameraFileDeleteEvent()));
                    if (item == null) {
                        ContentResolver contentResolver =
                                getContentResolver();

                        ContentValues values = new ContentValues();
                        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA + "=?",
                                new String[]{PlayerActivityS5.this.getIntent().getData().toString().replace("file://", "")});
                    }

                    ToastUtil.show(PlayerActivityS5.this, R.string.delete_file_success);
                    // Goes through exitPage, so the player page closes after a successful delete.
                    onBackPressed();
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Starts at -1, so the remote branch fails when sendCommandSync returns null.
                Integer rval = -1;
                // The player is stopped on the worker thread before the file is removed.
                mediaPlayer.stop();
                if (item == null) {
                    String filePATH = PlayerActivityS5.this.getIntent().getData().toString().replace("file://", "");
                    File file = new File(filePATH);
                    if (file.exists()) {
                        rval = file.delete() ? 0 : -1;
                    } else {
                        rval = -1;
                    }
                } else {
                    // The remote path is built from the item's folder, name and type, with true as
                    // the last argument.
                    String path = FileRepository.getRemotePath(item.folderId, item.name, item.type, true);
                    JSONObject result = mApp.deviceClient.sendCommandSync(1281, path, null, null, 2000L);
                    if (result != null) {
                        // optInt returns 0 when the reply has no "rval" key, which counts as
                        // success.
                        rval = result.optInt("rval");
                    }
                    if ((rval < 0)) {//失败
                        return rval;
                    }
                }
                return rval;
            }

            @Override
            protected void onPreExecute() {
                String text = DomorApplication.getContext().getString(R.string.deleting_file);
                // Shown before the background work starts and dismissed in onPostExecute.
                LoadingDialog.show(PlayerActivityS5.this, text, false, false, null);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
