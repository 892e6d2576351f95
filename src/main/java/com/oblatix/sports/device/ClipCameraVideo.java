/*
 * Plays one video, picked by a file id from the intent, lets the user mark a range with the
 * ClipVideoControl handles, then cuts that range into a new file with LibVideoEditor and registers
 * it in the MediaStore. The player is built only after both the file info (loadFileInfo) and the
 * surface (surfaceCreated) are ready, by whichever of the two comes last. A handler message with
 * what 2 reposts itself every 30 ms to move the control's play marker and to pause at the right
 * handle. Saving first asks which source to cut from; startClip then runs the cut on a background
 * thread, shows progress in a ProgressDialog and posts the result back to the UI thread.
 */
package com.oblatix.sports.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.ClipVideoControl;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog2;
import com.oblatix.sports.widget.ProgressDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class ClipCameraVideo extends RootActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, View.OnClickListener, LibVideoEditor.OnClipProgressListener,
		ClipVideoControl.ClipVideoControlListener, Topbar.TopbarListener {

	/**
	 * Built lazily by initPlayer; stopped, released and nulled in onDestroy.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Cleared in onDestroy; onPrepared does its setup only while this is false.
	 */
	private volatile boolean active = false;
	private ImageView playButton = null;

	/**
	 * Delivers tick messages to handlePlaybackTick only while getOwner still returns the activity.
	 */
	protected final Handler handler = new PlaybackHandler(this);

	/**
	 * Both readiness flags must be true before initPlayer runs; each side sets its own flag and
	 * checks the other when it becomes ready.
	 */
	private boolean surfaceReady = false;
	private boolean dataReady = false;

	private FileItem fileItem = null;

	private String videoPath = null;

	/**
	 * playing started
	 */
	private boolean playbackStarted = false;

	private ClipVideoControl clipControl = null;

	/**
	 * Task id from the editor's onStart callback, read by the cancel button; 0 means no task is
	 * known, so cancel only sets the flag.
	 */
	private volatile int clipTaskId = 0;

	/**
	 * Whether playback was paused and should restart from the left handle.
	 */
	private boolean pausedByUser = false;

	/**
	 * if click cancel, set the value to true.
	 */
	private volatile boolean cancelRequested = false;

	/**
	 * Start as the screen width and a 16:9 height, then take the player's reported size in
	 * onVideoSizeChanged.
	 */
	private int videoWidth;
	private int videoHeight;

	private SurfaceHolder createdHolder;

	private SurfaceHolder surfaceHolder;

	protected SurfaceView surfaceView;

	private RelativeLayout videoFrame;

	private LoadingDialog2 loadingDialog;
	private ProgressDialog progressDialog;
	private Topbar topbar;

	private static class PlaybackHandler extends WeakHandler<ClipCameraVideo> {
		public PlaybackHandler(ClipCameraVideo owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			ClipCameraVideo playback = getOwner();
			if (playback != null) {
				playback.handlePlaybackTick(msg);
			}
		}
	}

	/**
	 * Builds the play uri of the given file.
	 */
	private String getPlayUri(FileItem item) {
		// Files with hasThmVideo set play from the cif URL, others from the full file URL.
		String uri = item.hasThmVideo ? FileRepository.getCifUrl(item.name, item.folderId, item.type) : FileRepository.getFileUrl(
				item.name, item.folderId, item.type);
		return Uri.parse(uri).toString();
	}

	private String getLocalUri(FileItem item) {
		if (item == null) {
			return null;
		}
		// Returns null unless item.path names an existing regular file; the file URI is decoded
		// back, so a path with spaces comes back with plain spaces.
		File file = new File(item.path);
		Uri uri = null;
		if (file.isFile()) {
			uri = Uri.parse(Uri.fromFile(file).toString());
		}

		return (uri == null) ? null : Uri.decode(uri.toString());
	}

	private void initVideoSize() {
		DisplayMetrics dmetrics = new DisplayMetrics();
		videoWidth = getResources().getDisplayMetrics().widthPixels;
		// E.g. a 1080-pixel-wide screen gives 1080 * 9 / 16 = 607.5, truncated to 607.
		videoHeight = (int) (videoWidth * 9.0f / 16.0f);
	}

	private void initPlayer() {
		// Only the first call builds the player; later calls, such as from a new surfaceCreated,
		// do nothing.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setScreenOnWhilePlaying(true);
			if (videoPath != null) {
				preparePlayer();
			}
		}
	}

	private void preparePlayer() {
		boolean needExit = false;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(videoPath);
			// Preparation completes in onPrepared; any exception while setting up closes the
			// screen.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			needExit = true;
		} catch (SecurityException e) {
			e.printStackTrace();
			needExit = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			needExit = true;
		} catch (IOException e) {
			e.printStackTrace();
			needExit = true;
		}
		if (needExit) {
			finish();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	protected void loadFileInfo() {
		// Online album files are looked up in the repository, stream by URL and show their tags on
		// the control; other files are local and play from their path. A missing file closes the
		// screen.
		boolean isOnlineAlbul = getIntent().getBooleanExtra("album-online", false);
		if (isOnlineAlbul) {
			long id = getIntent().getLongExtra("file_id", 0);
			fileItem = FileRepository.getInstance().getFile(id);
			if (fileItem == null) {
				finish();
				return;
			}
			videoPath = getPlayUri(fileItem);
			clipControl.setTags(FileRepository.getInstance().getTags(fileItem.id));
		} else {
			long id = getIntent().getLongExtra("file_id", 0);
			fileItem = FileRepository.getInstance().getLocalFile(id);
			if (fileItem == null) {
				finish();
				return;
			}
			videoPath = getLocalUri(fileItem);
		}

		if (videoPath == null) {
			finish();
		}

		topbar.setTitle(R.string.clip_video);

		// Matches the check in surfaceCreated, so the player starts whichever readiness comes
		// second.
		dataReady = true;
		if (dataReady && surfaceReady) {
			initPlayer();
		}
	}

	@Override
	public void onBackPressed() {
		// pop back
		exitActivity();
	}

	@Override
	public void onClick(View v) {
		if (playButton == v) {
			if (!mediaPlayer.isPlaying()) {
				if (pausedByUser) {
					// A pause from the handles or from the end-of-range stop restarts at the left
					// handle; handle positions are seconds and seekTo takes milliseconds, e.g. 12
					// becomes 12000.
					mediaPlayer.seekTo(clipControl.getCurrentLeftHandlePos() * 1000);
					pausedByUser = false;
				}
				mediaPlayer.start();
				playButton.setVisibility(View.GONE);
			} else {
				mediaPlayer.pause();
				updatePlayButton();
			}
		}
	}

	private void exitActivity() {
		// Calls the base class directly because this class's onBackPressed routes here, which
		// would otherwise loop.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_camera_video);

		initVideoSize();

		getIntent();
		clipControl = (ClipVideoControl) findViewById(R.id.clip_control);
		clipControl.setClipVideoControlListener(this);

		playButton = (ImageView) findViewById(R.id.image_play);
		playButton.setOnClickListener(this);
		videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
		surfaceView = (SurfaceView) findViewById(R.id.player_surface);

		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					updatePlayButton();
				}
			}
		});

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.addCallback(this);

		topbar = (Topbar) findViewById(R.id.topbar);
		topbar.setOnTopbarClickListener(this);
		topbar.setRightText(R.string.complete_txt);

		// loadFileInfo may finish the activity and leave fileItem null; the rest of the setup then
		// stops.
		loadFileInfo();
		if (fileItem == null) {
			return; // the file is gone: the screen is closing
		}

		clipControl.setVideoFile(videoPath);
		// 0 for a camera file (the camera's listing carries none): the control takes the video's.
		clipControl.setDuration(fileItem.duration);
		loadingDialog = new LoadingDialog2(this, true, true);
		// Stays up until onPrepared dismisses it.
		loadingDialog.show();
	}

	@Override
	protected void onDestroy() {
		active = false;

		// Stops the repeating tick before the player is released.
		handler.removeMessages(2);
		if (clipControl != null) {
			clipControl.release();
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onDestroy();
	}

	void handlePlaybackTick(Message msg) {
		switch (msg.what) {
		case 2:
			// Each tick moves the marker to the playing position; once that passes the right
			// handle in milliseconds (handle 20 stops past 20000 ms) playback pauses and the next
			// play jumps back to the left handle.
			if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
				int curTime = mediaPlayer.getCurrentPosition();
				clipControl.setPlaying(true);
				clipControl.setPlayTime(curTime);
				if (curTime > (clipControl.getCurrentRightHandlePos() * 1000)) {
					mediaPlayer.pause();
					updatePlayButton();
					pausedByUser = true;
					clipControl.setPlaying(false);
				}
			}
			// Removing before reposting keeps a single tick pending, even when onResume has posted
			// one too.
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 30);
			break;
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		// Any player error closes the screen; returning true marks the error handled, so
		// onCompletion is not called for it.
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (surfaceView != null) {
			surfaceView.setKeepScreenOn(false);
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			updatePlayButton();
		}
		// The tick stops while paused; onResume posts it again.
		handler.removeMessages(2);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (!active) {
			if (!playbackStarted) {
				playbackStarted = true;
			}
			// Start followed by pause leaves the player paused instead of only prepared, so the
			// play button and seeks act on a started player.
			player.start();
			player.pause();
			updatePlayButton();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			clipControl.setVisibility(View.VISIBLE);
			// First tick after preparation; from here it reposts itself.
			handler.sendEmptyMessageDelayed(2, 30);
			updatePlayButton();
		}
	}

	@Override
	public void onProgress(final int progress) {
		Logger.debug("haha", "clip progress = " + progress);
		// The clip runs on a background thread, so the dialog update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(progress, true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.setKeepScreenOn(true);
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onSeekProgress(int seek, int fromUser) {
		// Seek values are seconds; the player takes milliseconds.
		mediaPlayer.seekTo(seek * 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart(int taskId) {
		// Kept so the cancel button can stop this clip.
		clipTaskId = taskId;
	}

	@Override
	public void onLeftHandleChanged(int leftHandlePos, int min) {
		// Dragging a handle previews its frame by seeking there.
		mediaPlayer.seekTo(leftHandlePos * 1000);
	}

	@Override
	public void onRightHandleChanged(int rightHandlePos, int max) {
		mediaPlayer.seekTo(rightHandlePos * 1000);
	}

	@Override
	public void onHandleDown() {
		// pause play when handle down
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			updatePlayButton();
		}
		// Makes the next play start from the left handle.
		pausedByUser = true;
		clipControl.setPlaying(false);

	}

	@Override
	public void onHandleUp() {
		// update play stop and play button
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			updatePlayButton();
		}
		pausedByUser = true;
	}

	@Override
	public void onEnd() {

	}

	@Override
	public void onHandleDrag() {
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			updatePlayButton();
		}
		pausedByUser = true;
		clipControl.setPlaying(false);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		// adjust the surface to the video size.
		videoWidth = player.getVideoWidth();
		videoHeight = player.getVideoHeight();
		Util.applySurfaceAspect(this, surfaceView, videoWidth, videoHeight);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mediaPlayer != null) {
			// surfaceChanged follows surfaceCreated, so a player built there gets its display
			// here.
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		createdHolder = holder;
		surfaceReady = true;

		if (dataReady && surfaceReady) {
			initPlayer();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A later surfaceCreated sees dataReady still set and calls initPlayer again.
		createdHolder = null;
		surfaceReady = false;
	}

	private void updatePlayButton() {
		if (mediaPlayer.isPlaying()) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTopbarLeftClick() {
		exitActivity();
	}

	@Override
	public void onTopbarRightClick() {
		// Playback is paused before the save dialog appears.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		showSaveOptions();
	}

	public void showSaveOptions() {
		MobclickAgent.a(ClipCameraVideo.this, HiKActionEvent.CLIP_VIDEO);

		String freeSpace = String.format(getString(R.string.phone_free_space), (FileRepository.getInstance()
				.formatSize(ClipCameraVideo.this, FileRepository.getFreeSpace())));
		CharSequence title;
		// A video over 1080 high or with a rate above 60 gets a second subtitle line with the
		// cannot-process message.
		if ((fileItem.height > 1080) || (fileItem.rate > 60)) {
			title = Util.formatTitleWithTwoSubtitles(ClipCameraVideo.this, R.string.download_File_type,
					getString(R.string.can_not_process_video), freeSpace);
		} else {
			title = Util.formatTitleWithSubtitle(ClipCameraVideo.this, R.string.download_File_type, freeSpace);
		}
		// The small-file choice is offered only when hasThmVideo is set.
		DialogHelper.showDialog(ClipCameraVideo.this, title,
				fileItem.hasThmVideo ? getString(R.string.download_smallFile) : null,
				getString(R.string.download_largeFile), true, true, null, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Id 0 clips from the full file URL; id 1 from the play URI, which is the
						// cif copy when hasThmVideo is set. The length is right handle minus left,
						// e.g. handles 5 and 20 cut 15 seconds starting at 5.
						switch (view.getId()) {
						case 0:
							DialogHelper.dismissDialog(ClipCameraVideo.this);
							String path = getDownloadUri(fileItem);
							startClip(clipControl.getCurrentLeftHandlePos(), clipControl.getCurrentRightHandlePos()
									- clipControl.getCurrentLeftHandlePos(), path);
							break;
						case 1:
							DialogHelper.dismissDialog(ClipCameraVideo.this);
							String path1 = getPlayUri(fileItem);
							startClip(clipControl.getCurrentLeftHandlePos(), clipControl.getCurrentRightHandlePos()
									- clipControl.getCurrentLeftHandlePos(), path1);
							break;
						}
					}
				});
	}

	/**
	 * 获取下载视频地址
	 */
	private String getDownloadUri(FileItem item) {
		String url = FileRepository.getFileUrl(item.name, item.folderId, item.type);
		return Uri.parse(url).toString();
	}

	/**
	 * start clip the video.
	 */
	private void startClip(final int start, final int interval, final String sourceUri) {
		// A cancel of an earlier clip that had started left the flag set: this clip is a new one.
		cancelRequested = false;
		// Its cancel button shows the loading dialog, sets the flag and, when a task id is known,
		// cancels that task and clears the id.
		progressDialog = new ProgressDialog(this, getResources().getString(R.string.save_vidoe), getResources()
				.getString(R.string.cancel), 100, false, false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.show();
				cancelRequested = true;
				if (clipTaskId != 0) {
					LibVideoEditor.cancelClipVideoEx(clipTaskId);
					clipTaskId = 0;
				}
			}
		});
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String localPath = buildClipPath(fileItem.id, fileItem.name);
				int handle = LibVideoEditor.openInputFile(sourceUri, 0);
				int ret;

				// A cancel pressed before this point skips the clip and sets ret to 100, which the
				// result handler reads as a cancel; the flag is cleared for the next clip.
				if (!cancelRequested) {
					ret = LibVideoEditor.clipVideoEx(handle, start, interval, null, localPath, ClipCameraVideo.this);
				} else {
					ret = 100;
					cancelRequested = false;
				}

				// The input handle is closed whether or not the clip ran.
				LibVideoEditor.closeInputFile(handle);
				Logger.debug("haha", "clipVideoEx ret = " + ret);
				final File file = new File(localPath);
				// Only a zero result with an output file is registered: DATE_TAKEN keeps the file
				// time in milliseconds, the two other dates take seconds, and DURATION is interval
				// * 1000, e.g. 15 seconds gives 15000.
				if ((ret == 0) && file.isFile()) {
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					long dateTaken = fileItem.time;
					long dateAdded = fileItem.time / 1000;
					values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
					values.put(MediaStore.Video.Media.DATE_MODIFIED, dateAdded);
					values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);

					values.put(MediaStore.Video.Media.DATA, localPath);
					values.put(MediaStore.Video.Media.DURATION, interval * 1000L);
					values.put(MediaStore.Video.Media.SIZE, file.length());
					cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				}

				final int finalRet = ret;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Both dialogs close before the outcome is reported.
						progressDialog.setProgress(0, true);
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						progressDialog.dismiss();
						progressDialog = null;

						// A zero result prompts the user toward the album with the finished
						// message.
						if (finalRet == 0) {
							String msg = getString(R.string.download_finish);
							DownloadManager.createAlbumPrompt(ClipCameraVideo.this, msg);
						}
						// A clip that failed (no video frame in the range, a read error) says so; a
						// cancel (100, or the flag the cancel button set) does not.
						if ((finalRet != 0) && (finalRet != 100) && !cancelRequested) {
							ToastUtil.show(ClipCameraVideo.this, R.string.video_clip_fail);
						}
					}
				});
			}
		}).start();
	}

	private static String buildClipPath(long id, String fileName) {
		StringBuilder buf = new StringBuilder(FileRepository.clipDir);
		// Path is clipDir/id_name followed by the current milliseconds and ".MP4", e.g. id 7
		// and "a.mp4" give ".../7_a.mp4<millis>.MP4". The time keeps repeated clips apart.
		buf.append("/").append(id).append("_").append(fileName).append(System.currentTimeMillis()).append(".MP4");
		return buf.toString();
	}
}
