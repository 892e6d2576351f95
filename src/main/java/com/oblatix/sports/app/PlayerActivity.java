/*
 * Plays one video, either a camera file streamed by URL or a local album file, and lets the user
 * seek, pause, delete, download, view file info or hand the video to the clip or publish screens.
 * The MediaPlayer is built only after both surfaceCreated and loadFile have run, with whichever
 * comes second calling initPlayer. prepareSource then prepares asynchronously, and onPrepared
 * starts playback. A Handler drives two timed messages: a once-a-second progress refresh and a
 * five-second hide of the control bar in landscape. Deleting a camera file sends a device command
 * and blocks a worker thread on mWaitObject until onResponse signals or ten seconds pass, while
 * downloads run through DownloadManager, whose callbacks drive a progress dialog.
 */
package com.oblatix.sports.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblatix.sports.common.CommandListener;
import com.oblatix.sports.common.LibVideoEditor;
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
import com.oblatix.sports.social.eventbus.base.LocalFileNotifyChangeEvent;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;
import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.FileInfoDialog;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ProgressDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.workshop.DownloadActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Listens to every source it implements: media player, surface, seek bar, clicks, device commands,
 * window size, downloads and top bar. onProgress posts its work through runOnUiThread, so the
 * dialog is updated on the UI thread whatever thread reports progress.
 */
public class PlayerActivity extends RootActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, CommandListener, WindowSizeWatcher.SizeChangeListener,
        DownloadManager.DownloadListener, Topbar.TopbarListener {
    private static final String TAG = "PlayerActivity";
    private ProgressDialog mProDialog;
    private RelativeLayout mVideoframe;
    protected SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, so non-null means a live surface,
     * which onSizeChanged checks. mSurfaceHolder keeps the holder fetched in onCreate.
     */
    private SurfaceHolder mHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    private Topbar mTopbar;
    private View mControlBar, mPlayerControl;
    private TextView mTimeCurrent, mTimeTotle;
    private SeekBar mSeekBar;
    private ImageView mBtnSharerOrDownload, mBtnPlay, mBtnForward, mBtnDelete;
    /**
     * True for a camera file (extra "album-online"). It chooses the URL or local path, the
     * download or share icon and the delete route, and it is volatile because deleteFile reads it
     * on a worker thread.
     */
    private volatile boolean isOnline = false;
    private DownloadManager mDownloadManager = null;
    private MediaPlayer mPlayer = null;
    /**
     * Set in onDestroy before the player is released, so an onPrepared that arrives afterwards
     * does not start playback.
     */
    private volatile boolean mReleased = false;
    private ImageView mImagePlay = null;

    /**
     * Blocks the delete worker in sendCommandAndWait until onResponse signals it.
     */
    protected WaitObject mWaitObject = new WaitObject();
    /**
     * Written by onResponse and read by the waiting worker after the signal, hence volatile.
     */
    protected volatile int mResultCode = 0; // 回执结果

    /**
     * System UI flags captured in onCreate and restored in portrait and in onDestroy; landscape
     * only adds the hide-navigation flag on top of them.
     */
    private int mSavedUiFlags = 0;

    /**
     * Delivers MSG_PROGRESS and MSG_CONTROL_BAR to onHandlerMessage through MessageHandler.
     */
    protected final Handler mHandler = new MessageHandler(this);

    /**
     * surfaceCreated sets the first flag and loadFile the second; whichever runs last creates the
     * player.
     */
    private boolean mSurfaceReady = false;
    private boolean mFileReady = false;

    private FileItem mCurrentFile = null;
    private String mCurrentPath = null;
    private View mViewRoot = null;
    /**
     * Set on the first onPrepared; seeking and the play button do nothing before it.
     */
    private boolean mIsPrepared = false;

    /**
     * Forwards each message to the activity while getOwner returns it; once getOwner returns null,
     * messages are dropped.
     */
    private static class MessageHandler extends WeakHandler<PlayerActivity> {

        public MessageHandler(PlayerActivity object) {
            super(object);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity act = getOwner();
            if (act != null) {
                act.onHandlerMessage(msg);
            }
        }
    }

    /**
     * Order matters here. The default 16:9 size is computed before applyOrientation sizes the
     * surface, and "album-edit" is read before the top-bar icon is chosen. loadFile runs last
     * because it writes the title into mTopbar and may create the player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        mSavedUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        computeVideoSize();
        new WindowSizeWatcher(this, this);
        Intent i = getIntent();

        mViewRoot = findViewById(R.id.player_main_frame);
        isOnline = i.getBooleanExtra("album-online", false);
        mImagePlay = (ImageView) findViewById(R.id.image_play);
        mImagePlay.setOnClickListener(this);
        mVideoframe = findViewById(R.id.video_frame);
        mSurfaceView = findViewById(R.id.player_surface);
        mSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        mSurfaceHolder.addCallback(this);
        // The sensor decides the orientation, and onConfigurationChanged restyles the window when
        // it changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        mControlBar = findViewById(R.id.control_bar);
        mPlayerControl = findViewById(R.id.player_control);

        mTimeCurrent = findViewById(R.id.current_time);
        mTimeTotle = findViewById(R.id.total_time);
        mBtnSharerOrDownload = findViewById(R.id.btn_share);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnForward = findViewById(R.id.btn_forward);
        mBtnDelete = findViewById(R.id.btn_delete);
        mTopbar = findViewById(R.id.topbar);
        mTopbar.setOnTopbarClickListener(this);

        mBtnSharerOrDownload.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnForward.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mSeekBar = findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        applyOrientation(getResources().getConfiguration().orientation);
        mAlbumEdit = i.getBooleanExtra("album-edit", false);
        mDownloadManager = new DownloadManager(DomorApplication.getInstance(), this);
        // The forward button stays hidden, and its click branch does nothing.
        mBtnForward.setVisibility(View.GONE);
        // Camera files get a download icon and local files a share icon. The info icon appears
        // only for local files outside album edit mode; tapping it reaches onTopbarRightClick.
        if (isOnline) {
            mBtnSharerOrDownload.setImageResource(R.drawable.btn_download);
        } else { // 本地文件
            if (!mAlbumEdit) {
                mTopbar.setRightImage(R.drawable.btn_info);
            }
            mBtnSharerOrDownload.setImageResource(R.drawable.btn_share);
        }
        loadFile();
    }

    private boolean mAlbumEdit = false; // 由相册进入编辑模式

    private String getPathFromUri(Uri uri) {
        String path = null;
        if (uri.toString().startsWith("content://media/")) {
            Cursor cursor = getContentResolver().query(uri, new String[] {
                MediaStore.Video.VideoColumns.DATA
            }, null, null, null);
            // The cursor is closed in finally even when reading it throws.
            try {
                if (null != cursor && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } else if (uri.toString().startsWith("file:///")) {
            path = uri.toString().replace("file://", "");
        }

        return path;
    }

    /**
     * Starts from a 16:9 frame as wide as the screen: 1080 px gives 1080 * 9 / 16 = 607.5,
     * truncated to 607. onVideoSizeChanged later replaces both values with the real video size.
     */
    private void computeVideoSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics = getResources().getDisplayMetrics();
        mVideoWidth = metrics.widthPixels;
        mVideoHeight = (int) (mVideoWidth * 9.0f / 16.0f);
    }

    /**
     * Cancels the pending hide so the control bar stays while the thumb is dragged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeMessages(MSG_CONTROL_BAR);
    }

    /**
     * Progress is in milliseconds because onPrepared set the maximum to the duration, so it goes
     * to seekTo unchanged. Updates from setProgress in the refresh loop are not from the user and
     * do not seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (!mIsPrepared) {
                return; // nothing to seek in before onPrepared
            }
            mPlayer.seekTo(progress);
        }
    }

    /**
     * Restarts the five-second hide once the drag ends.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.sendEmptyMessageDelayed(MSG_CONTROL_BAR, 5000);
    }

    /**
     * Pauses playback and stops the progress loop. onResume restarts the loop, but playback stays
     * paused until the user presses play.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mSurfaceView != null) {
            mSurfaceView.setKeepScreenOn(false);
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }

            updatePlayButton();
        }

        mHandler.removeMessages(MSG_PROGRESS);
    }

    @Override
    public void onBackPressed() {
        exitPlayer();
    }

    /**
     * Calls the superclass back handling directly, so the back key and the top bar's left button
     * leave the same way.
     */
    private void exitPlayer() {
        super.onBackPressed();
    }

    /**
     * Binds the player to the surface when a player exists; no other method in this class gives
     * the player a display.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    /**
     * If loadFile has already run, the surface arriving second triggers player creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        mSurfaceReady = true;
        if (mFileReady && mSurfaceReady) {
            initPlayer();
        }
    }

    /**
     * Clears the holder and the readiness flag; the player is not released here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        mSurfaceReady = false;
    }

    /**
     * A failed download closes any DialogHelper dialog as well as the progress dialog.
     */
    @Override
    public void onError(DownloadActivity.DownloadJob mJob) {
        DialogHelper.dismissDialog(this);
        if (mProDialog != null && mProDialog.isShowing()) {
            mProDialog.dismiss();
        }
    }

    /**
     * A cancelled download only closes the progress dialog.
     */
    @Override
    public void onCancelled(DownloadActivity.DownloadJob mJob) {

        if (mProDialog != null && mProDialog.isShowing()) {
            mProDialog.dismiss();
        }

    }

    /** 生成的播放地址 */

    private Uri getCurrentFileUri() {
        return Uri.parse(getFileUri(mCurrentFile));
    }

    /**
     * Landscape goes full screen with the navigation bar hidden and a dark background, and
     * schedules the bar to hide in five seconds. Portrait shows the bar, drops full screen and
     * restores the saved flags on white. Either way the surface is resized to the current video
     * aspect.
     */
    private void applyOrientation(int newConfig) {
        if (newConfig == Configuration.ORIENTATION_LANDSCAPE) {
            // Removing first leaves a single pending hide.
            mHandler.removeMessages(MSG_CONTROL_BAR);
            mHandler.sendEmptyMessageDelayed(MSG_CONTROL_BAR, 5000);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    mSavedUiFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            mViewRoot.setBackgroundResource(R.color.dark_backgroud);

        } else {
            mControlBar.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(winParams);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(mSavedUiFlags);
            mViewRoot.setBackgroundResource(R.color.white);
        }

        Util.applySurfaceAspect(this, mSurfaceView, mVideoWidth, mVideoHeight);
    }

    /**
     * Registers for device command responses, keeps the screen on and restarts the progress loop
     * at once. In portrait the bar is forced visible, since it is hidden only in landscape.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addListener(this);
        mSurfaceView.setKeepScreenOn(true);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mControlBar.setVisibility(View.VISIBLE);
        }

        mHandler.sendEmptyMessage(MSG_PROGRESS);
    }

    /**
     * Stops receiving device responses while the activity is not visible.
     */
    @Override
    protected void onStop() {
        removeListener(this);
        super.onStop();
    }

    /**
     * Restores the system UI flags, cancels every queued download, then stops and releases the
     * player, raising mReleased before the release.
     */
    @Override
    protected void onDestroy() {
        getWindow().getDecorView().setSystemUiVisibility(mSavedUiFlags);
        mReleased = true;
        mDownloadManager.cancelAll();
        mDownloadManager = null;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Closes any open DialogHelper dialog and restyles the window for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialogHelper.dismissDialog(this);
        applyOrientation(newConfig.orientation);
    }

    /**
     * Creates the player at most once, since a second call returns early. It routes every player
     * callback to this activity and prepares the source only when loadFile produced a path.
     */
    private void initPlayer() {

        if (null != mPlayer) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setScreenOnWhilePlaying(true);
        if (null != mCurrentPath) {
            prepareSource();
        }

    }

    private void prepareSource() {
        boolean error = false;
        try {
            mPlayer.reset();
            String playpath = mCurrentPath.replaceAll("file://", "");
            mPlayer.setDataSource(playpath);
            mPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            error = true;
            e.printStackTrace();
        } catch (SecurityException e) {
            error = true;
            e.printStackTrace();
        } catch (IllegalStateException e) {
            error = true;
            e.printStackTrace();
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        }
        if (error) {
            finish();
        }
    }

    /**
     * Message codes for onHandlerMessage: the periodic progress refresh and the delayed
     * control-bar hide.
     */
    private final static int MSG_PROGRESS = 2;
    private final static int MSG_CONTROL_BAR = 200;

    // 删除设备文件的指令号
    private final static int AMBA_DEL_FILE = 1281;

    /**
     * Sends a device command and blocks the calling thread for up to 10 s until onResponse signals
     * mWaitObject. It returns -1 on timeout, otherwise the code stored by onResponse. Its only
     * caller is deleteFile's background task, because it blocks.
     */
    public int sendCommandAndWait(int command, String _mCmdJson, String text) {
        notifyListeners(command, _mCmdJson, text);
        boolean done = mWaitObject.waitFor(10000L);
        if (!done) {
            return -1;
        }
        return mResultCode;
    }

    /**
     * Resizes the surface only while it exists and the new height is non-zero.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        Logger.debug(TAG, "w = " + width + ",h = " + height + ",oldW = " + oldWidth + ",oldH = "
                + oldHeight);
        if (mHolder != null && height != 0) {
            Util.applySurfaceAspect(this, mSurfaceView, mVideoWidth, mVideoHeight);
        }
    }

    /**
     * Reaching the end of the video closes the player screen.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    /**
     * Replaces the 16:9 guess with the video's own size and resizes the surface to match.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        Util.applySurfaceAspect(this, mSurfaceView, mVideoWidth, mVideoHeight);
    }

    /**
     * Any playback error closes the screen. Returning true marks the error handled, so the
     * completion callback is not called as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        return true;
    }

    /**
     * Starts playback at once and sets the seek bar range to the duration in milliseconds. It
     * starts the progress loop after one second and the bar hide after five, and does nothing once
     * onDestroy has run.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!mReleased) {
            if (!mIsPrepared) {
                mIsPrepared = true;
            }
            mp.start();
            duration = mPlayer.getDuration();
            mSeekBar.setMax(duration);
            mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
            mHandler.sendEmptyMessageDelayed(MSG_CONTROL_BAR, 5000);
            updatePlayButton();
        }
    }

    /**
     * Duration in milliseconds from onPrepared; the refresh loop shows it as the total time.
     */
    private int duration = 0;

    /**
     * Looks up the "file_id" extra (0 when absent) in the camera or local table of FileRepository,
     * closing the screen when nothing is found. Camera files play from a URL and local files from
     * their file URI. The title is then set and, if the surface already exists, the player is
     * created.
     */
    protected void loadFile() {
        if (isOnline) {
            long file_id = getIntent().getLongExtra("file_id", 0);
            mCurrentFile = FileRepository.getInstance().getFile(file_id);
            if (null == mCurrentFile) {
                finish();
                return;
            }
            mCurrentPath = getPlayUrl(mCurrentFile);
        } else {
            long file_id = getIntent().getLongExtra("file_id", 0);
            mCurrentFile = FileRepository.getInstance().getLocalFile(file_id);
            if (null == mCurrentFile) {
                finish();
                return;
            }
            mCurrentPath = getFileUri(mCurrentFile);
        }
        // The title is the file's date, as in the camera album.
        mTopbar.setTitle(Util.formatRelativeDate((Context) this, mCurrentFile.time));

        mFileReady = true;

        if (mFileReady && mSurfaceReady) {
            initPlayer();
        }

    }

    /**
     * MSG_PROGRESS updates the seek bar and times only while playing, but always reschedules
     * itself. It removes any pending copy first, so posts from onResume, onPrepared and
     * toggleControls never run parallel loops. MSG_CONTROL_BAR hides the bar only in landscape.
     */
    void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS: {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    int curPos = mPlayer.getCurrentPosition();
                    mSeekBar.setProgress(curPos);
                    mTimeCurrent.setText(Util.formatTime(curPos, "HH:mm:ss"));
                    mTimeTotle.setText(Util.formatTime(duration, "HH:mm:ss"));
                }
                mHandler.removeMessages(MSG_PROGRESS);
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                break;
            }
            case MSG_CONTROL_BAR: {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mControlBar.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tapping the video shows a hidden bar and restarts its five-second hide. A visible bar is
     * hidden at once in landscape and stays visible in portrait.
     */
    void toggleControls() {

        int controlVisi = mControlBar.getVisibility();

        if (controlVisi == View.GONE) {
            int pos = mPlayer.getDuration();
            mControlBar.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
            mHandler.removeMessages(MSG_CONTROL_BAR);
            mHandler.sendEmptyMessageDelayed(MSG_CONTROL_BAR, 5000);
            return;
        }

        if ((controlVisi == View.VISIBLE)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mControlBar.setVisibility(View.GONE);
                return;
            }
            return;

        }
    }

    /**
     * The share or download button leads to clipVideo, and the play button toggles play and pause
     * only after preparation. The delete button asks for confirmation, and the overlay image
     * resumes playback.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnSharerOrDownload) {
            clipVideo();
        } else if (v == mBtnPlay) {
            if (mIsPrepared) {
                mHandler.removeMessages(MSG_CONTROL_BAR);
                mHandler.sendEmptyMessageDelayed(MSG_CONTROL_BAR, 5000);
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    // The overlay play image is shown while paused and hidden while playing.
                    mImagePlay.setVisibility(View.VISIBLE);
                } else {
                    mPlayer.start();
                    mImagePlay.setVisibility(View.GONE);
                }
                updatePlayButton();
            }
        } else if (v == mBtnForward) {
        } else if (v == mBtnDelete) {
            Logger.debug(TAG, "mBtnDelete");
            // Cancels the pending hide so the bar stays while the dialog is open; the dialog's
            // buttons post MSG_CONTROL_BAR again.
            mHandler.removeMessages(MSG_CONTROL_BAR);
            showDeleteConfirm(mCurrentFile);
        } else if (mImagePlay == v) {
            mPlayer.start();
            mImagePlay.setVisibility(View.GONE);
            updatePlayButton();
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; the player must already
     * exist.
     */
    private void updatePlayButton() {
        if (mPlayer.isPlaying()) {
            mBtnPlay.setImageResource(R.drawable.btn_pause);
        } else {
            mBtnPlay.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Runs the delete on the thread pool behind a loading dialog, stopping playback first. A null
     * file deletes the path of the intent's data URI. A camera file is removed on the device by
     * command and then from the repository, while a local file is deleted from disk and from the
     * local table. A result below 0 means failure.
     */
    private void deleteFile(final FileItem file) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                LoadingDialog.show(PlayerActivity.this,
                        DomorApplication.getContext()
                                .getString(R.string.deleting_file), false, false, null);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Stopped before the delete; onPostExecute prepares the source again if the delete
                // fails.
                mPlayer.stop();
                if (file == null) {
                    String uri = getIntent().getData().toString();
                    String path = uri.replace("file://", "");
                    File fileDelete = new File(path);
                    if (fileDelete.exists()) {
                        if (fileDelete.delete()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    if (isOnline) {
                        String _mCmdJson = FileRepository
                                .getRemotePath(file.folderId, file.name, file.type, true);
                        // Blocks this worker for up to 10 s for the device's answer. A timeout or
                        // a negative device code returns before the repository is touched.
                        int delested = sendCommandAndWait(AMBA_DEL_FILE, _mCmdJson, null);
                        if (delested < 0) {
                            return delested;
                        }
                        FileRepository.getInstance().deleteFile(file.id);
                        DomorApplication.getInstance().onCameraFileDeleted();
                        // Other screens learn of the removal through EventBus.
                        EventBus.getDefault().post(new CameraFileDeleteEvent());
                    } else {
                        // The disk file is deleted before its table entry, so a failed delete
                        // leaves the entry in place.
                        if (!new File(file.path).delete()) {
                            return -1;
                        }
                        FileRepository.getInstance().removeLocalFile(file.id);
                        EventBus.getDefault().post(new LocalFileNotifyChangeEvent());
                    }
                    return 0;
                }

            }

            // On failure, playback is prepared again and an error toast shown. On success, the
            // album is flagged changed (local files outside edit mode only), the MediaStore row of
            // an intent-data path is removed, and the screen closes through onBackPressed.
            @Override
            protected void onPostExecute(Integer result) {
                LoadingDialog.dismiss(PlayerActivity.this);
                if (result < 0) {
                    prepareSource(); // stopped for the delete: ready to play again
                    ToastUtil.show(PlayerActivity.this,
                            R.string.delete_file_error);
                } else {
                    if (!isOnline && !mAlbumEdit) {
                        DomorApplication.getInstance().albumChanged = true;
                    }
                    if (file == null) {
                        ContentResolver cr = getContentResolver();
                        ContentValues values = new ContentValues();
                        // Removes the media-store row whose DATA equals the deleted path.
                        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media.DATA + "=?",
                                new String[] {
                                    getIntent().getData().toString()
                                            .replace("file://", "")
                                });

                    }

                    ToastUtil.show(PlayerActivity.this,
                            R.string.delete_file_success);
                    onBackPressed();

                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Button id 0 cancels and id 1 deletes. Both post MSG_CONTROL_BAR at once, which hides the bar
     * right away in landscape.
     */
    public void showDeleteConfirm(final FileItem item) {

        DialogHelper.showDialog(this,
                getString(R.string.delete_the_file),
                getString(R.string.ok),
                getString(R.string.cancel),
                true, true, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0: {// 取消删除
                                DialogHelper.dismissDialog(PlayerActivity.this);
                                mHandler.sendEmptyMessage(MSG_CONTROL_BAR);
                                break;
                            }
                            case 1: { // 删除
                                DialogHelper.dismissDialog(PlayerActivity.this);
                                deleteFile(item);
                                mHandler.sendEmptyMessage(MSG_CONTROL_BAR);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * For local files only, this reads the date taken, duration and size from MediaStore by path.
     * It then opens the file with LibVideoEditor for width, height and frame rate, and shows
     * everything in FileInfoDialog. Camera files get no dialog.
     */
    private void showFileInfo() {
        if (!isOnline) {
            String _path = getPathFromUri(getCurrentFileUri());

            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd HH:mm",
                    Locale.getDefault());
            // Only the duration formatter uses GMT+0, so a millisecond count prints as elapsed
            // time: 95000 ms gives "00:01:35". The date formatter keeps the local zone.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            ContentResolver cr = mApp.getContentResolver();

            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE
            }, MediaStore.Video.Media.DATA + " =? ", new String[] {
                _path
            }, null);
            // A file MediaStore has not indexed as a video yet, such as a fresh download, shows
            // what its album row holds.
            if (null == cursor || cursor.getCount() == 0) {
                if (null != cursor) {
                    cursor.close();
                }
                MatrixCursor row = new MatrixCursor(new String[] {
                        MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE
                });
                // The FileItem duration is multiplied by 1000 to match the millisecond DURATION
                // column, so 12 becomes 12000.
                row.addRow(new Object[] {
                        mCurrentFile.time, mCurrentFile.duration * 1000L, mCurrentFile.size
                });
                cursor = row;
            }
            if (null == cursor)
                throw new RuntimeException("cannot get cursor for: ");
            long fileTime, duration, size;
            try {
                if (!cursor.moveToNext())
                    throw new RuntimeException("cannot find data for: ");
                fileTime = cursor
                        .getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                duration = cursor
                        .getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
            } finally {
                cursor.close();
            }
            String time = formatter2.format(new Date(fileTime));
            String play_time = formatter.format(new Date(duration));
            String frame_rate = "";
            String resolution = "";
            int fps = 0;
            String indexOfCam = "";
            double aspectRatio = 0;
            int nWidth = 0;
            int nHeight = 0;
            // A handle of 0 means the file could not be opened. Width, height and fps then stay 0,
            // giving an empty resolution and a frame rate of "0"; otherwise 1920 and 1080 give
            // "1920x1080".
            int fd = LibVideoEditor.openInputFile(_path, 0);
            if (fd != 0) {
                nWidth = LibVideoEditor.getVideoWidth(fd);
                nHeight = LibVideoEditor.getVideoHeight(fd);
                fps = LibVideoEditor.getVideoFrameRate(fd);
                Logger.debug(TAG, "frame rate = " + fps);
                LibVideoEditor.closeInputFile(fd);
            }
            if (nWidth != 0 && nHeight != 0) {
                resolution = String.valueOf(nWidth) + "x" + String.valueOf(nHeight);
            }
            frame_rate = String.valueOf(fps);

            FileInfoDialog.show(this, 0,
                    time, play_time, resolution, frame_rate, indexOfCam, size, aspectRatio,
                    aspectRatio, null);

        }
    }

    /**
     * Status changes and notifications are ignored here; only command responses are used.
     */
    @Override
    public boolean onStatusChange(int status) {
        return false;
    }

    @Override
    public boolean onNotify(JSONObject result) {
        return false;
    }

    /**
     * 处理设备回执返回的结果
     *
     * @param result 设备回执
     * @param id_ 指令标识
     * @param code 回执结果码, 小于0表示失败
     */
    @Override
    public boolean onResponse(JSONObject result, int id_, int code) {
        // The code is stored before the check, so a failure code is recorded, but only a
        // successful AMBA_DEL_FILE response signals the wait. After a failure the waiter returns
        // -1 at its 10 s timeout.
        mResultCode = code;
        if (code < 0) {
            return true;
        }

        switch (id_) {
            case AMBA_DEL_FILE: {
                Logger.debug(TAG, "CommandDef.AMBA_DEL_FILE==" + result.toString());
                mWaitObject.signal();
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Without an application or device client nothing is sent, so a waiting caller times out.
     */
    private void notifyListeners(int command_, String _mCmdJson, String text) {
        if (mApp != null && mApp.deviceClient != null)
            mApp.deviceClient.sendCommand(command_, _mCmdJson, text);
    }

    protected void addListener(CommandListener l) {
        if (mApp != null && mApp.deviceClient != null)
            mApp.deviceClient.addListener(l);
    }

    protected void removeListener(CommandListener l) {
        if (mApp != null && mApp.deviceClient != null)
            mApp.deviceClient.removeListener(l);
    }

    private String getFileUri(FileItem file) {
        File file2 = new File(file.path);
        Uri fil2 = null;
        if (file2.isFile()) {
            fil2 = Uri.parse(Uri.fromFile(file2).toString());
        }
        String imageUri2 = null;
        if (null != fil2) {
            imageUri2 = Uri.decode(fil2.toString());
        }

        return imageUri2;

    }

    /**
     * Uses getCifUrl when hasThmVideo is set, otherwise the full file URL; the Uri round trip
     * yields the string form.
     */
    private String getPlayUrl(FileItem file) {
        return Uri.parse(
                file.hasThmVideo ?
                        FileRepository.getCifUrl(file.name, file.folderId, file.type) :
                        FileRepository.getFileUrl(file.name, file.folderId, file.type)
        ).toString();
    }

    /**
     * The title shows free phone space and adds a "cannot process" line when the video exceeds
     * 1080 lines or 60 fps. The buttons carry the large and small sizes. Id 0 downloads the large
     * file and id 1 the small one.
     */
    public void showDownloadDialog(final FileItem file, long fileSizeEdited, long fileSize) {
        String sizeFree = FileRepository.getInstance().formatSize(this, FileRepository.getFreeSpace());
        sizeFree = String.format(this.getString(R.string.phone_free_space), sizeFree);
        CharSequence title;
        if (file.height <= 1080 && file.rate <= 60) {
            title = Util.formatTitleWithSubtitle(this, R.string.download_File_type, sizeFree);
        } else {
            String sub = this.getString(R.string.can_not_process_video);
            title = Util.formatTitleWithTwoSubtitles(this, R.string.download_File_type, sub,
                    sizeFree);
        }

        CharSequence leftBottonTitle;
        CharSequence rightTitle;

        sizeFree = FileRepository.getInstance().formatSize(this, fileSizeEdited);
        leftBottonTitle = Util.formatTitleWithSubtitle(this, R.string.download_largeFile, sizeFree);
        sizeFree = FileRepository.getInstance().formatSize(this, fileSize);
        rightTitle = Util.formatTitleWithSubtitle(this, R.string.download_smallFile, sizeFree);
        DialogHelper.showDialog(this,
                title, rightTitle,
                leftBottonTitle,
                true, true, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0: { // 生成原始视频

                                DialogHelper.dismissDialog(PlayerActivity.this);

                                downloadFile(file, true);
                                break;
                            }
                            case 1: {
                                DialogHelper.dismissDialog(PlayerActivity.this);

                                downloadFile(file, false);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

    }

    private DownloadActivity.DownloadJob mDownloadJob;

    /**
     * Pauses playback and picks the large path when asked, or when hasThmVideo is false. It skips
     * a file already complete on disk, then, if storage allows, shows a progress dialog and
     * enqueues a job reported through onProgress, onError and onCancelled.
     */
    private void downloadFile(FileItem file, boolean largeFile) {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            updatePlayButton();
        }
        String uri2 = largeFile || !file.hasThmVideo ?
                FileRepository.getLargeFilePath(file.id, file.name, file.type, file.folderId) :
                FileRepository.getSmallFilePath(file.id, file.name, file.type, file.folderId);

        File fileDe = new File(uri2);
        // A whole file already at the target path is not downloaded again.
        if (fileDe.isFile() && fileDe.length() == FileRepository.getFileSize(file, largeFile)) {
            ToastUtil.show(PlayerActivity.this,
                    R.string.file_exist);
            return;
        }
        long fileSize = FileRepository.getFileSize(file, largeFile);
        if (Util.checkStorageSpace(this, fileSize)) {
            // The dialog maximum is the size in KiB, matching the shift in onProgress: 5242880
            // bytes >> 10 gives 5120.
            mProDialog = new ProgressDialog(this,
                    getResources().getString(R.string.download_to_local_album),
                    getResources().getString(R.string.cancel),
                    (int) (fileSize >> 10),
                    false, false, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mProDialog.dismiss();
                            if (mDownloadJob != null) {
                                mDownloadJob.cancel();
                            }
                        }
                    });
            mProDialog.show();
            mDownloadJob = new DownloadActivity.DownloadJob();
            mDownloadJob.fileInfo = file;
            mDownloadJob.largeFile = largeFile;
            mDownloadManager.enqueue(mDownloadJob);
        }

    }

    /**
     * Acts only while the dialog is showing. A download counts as done when downloaded equals
     * total and total is positive, so a job with a zero size never completes. On completion the
     * file is marked downloaded, the album flagged changed and a prompt shown.
     */
    @Override
    public void onProgress(final DownloadActivity.DownloadJob job) {
        if (mProDialog != null && mProDialog.isShowing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mProDialog.setProgress((int) (job.downloadedSize >> 10), true);
                    if (job.totalSize == job.downloadedSize && job.totalSize > 0) {
                        job.fileInfo.downloadState = 1;
                        job.status = DownloadActivity.DownloadStatus.FINISHEED;
                        mProDialog.dismiss();
                        DomorApplication.getInstance().albumChanged = true;
                        String appTips = getString(R.string.download_finish);
                        DownloadManager.createAlbumPrompt(PlayerActivity.this, appTips);
                    }
                }
            });
        }
    }

    /**
     * Pauses before showing the info dialog; for camera files showFileInfo shows nothing.
     */
    @Override
    public void onTopbarRightClick() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        updatePlayButton();
        showFileInfo();

    }

    /**
     * Camera files open the download choice with the large and small sizes. Local files pause and
     * pass their URI on: to PublishVideoActivity in album edit mode, otherwise to
     * LocalVideoClipActivity with the album-edit flag. Both routes close this screen.
     */
    private void clipVideo() {
        if (isOnline) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            updatePlayButton();
            long uri2 = FileRepository.getFileSize(mCurrentFile, true);
            long uri = FileRepository.getFileSize(mCurrentFile, false);
            showDownloadDialog(mCurrentFile, uri2, uri);

        } else {
            Uri uri = getCurrentFileUri();
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            updatePlayButton();
            Intent intenttoClip = new Intent(PlayerActivity.this,
                    LocalVideoClipActivity.class);
            if (mAlbumEdit) {
                Intent editActivityIntent = new Intent(PlayerActivity.this,
                        PublishVideoActivity.class);
                editActivityIntent.setData(uri);
                startActivity(editActivityIntent);
                finish();
            } else {
                if (null != mCurrentFile) {
                    Logger.debug(TAG, "uri = " + uri);
                    intenttoClip.setData(uri);
                    intenttoClip.putExtra("album-edit", mAlbumEdit);
                    startActivity(intenttoClip);
                    finish();
                }
            }
        }
    }

    @Override
    public void onTopbarLeftClick() {
        exitPlayer();
    }

    /**
     * Left empty; each job's completion is handled in onProgress.
     */
    @Override
    public void onAllFinished() {

    }
}
