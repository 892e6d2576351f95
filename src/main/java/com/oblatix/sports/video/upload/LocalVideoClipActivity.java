/*
 * Lets the user trim a local video to a time range and choose background music, then writes the
 * clipped file through LibVideoEditor and opens PublishVideoActivity with it. onCreate sizes the
 * views and creates the MediaPlayer. loadInputVideo turns the intent URI into a file path, scans
 * the music folder and extracts thumbnails in the background. Only after that does it prepare the
 * player and show step 1. Step 1 picks the range on the thumbnail strip, step 2 picks music, and
 * step 3 hands over the result. Playback starts only once the player is prepared, the surface
 * exists and playWanted is set. PlaybackHandler then polls the position with message 102 and stops
 * at the range end.
 */
package com.oblatix.sports.video.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.PlaybackController;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.ClipVideoThumbnailsView;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.HorizontalListView;
import com.oblatix.sports.widget.ImageViewFitW;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 视频裁剪
 *
 */

public class LocalVideoClipActivity extends RootActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback, View.OnClickListener,
        MediaPlayer.OnInfoListener, AdapterView.OnItemSelectedListener, ClipVideoThumbnailsView.ThumbnailsListener {
    //每一帧时间 单位秒
    public static int thumbnailIntervalSec = 20;
    //最大时长 单位秒
    public static int maxDurationSec = 5 * 60;
    //帧数
    public static int thumbnailSegments = 6;
    private static final String TAG = "VideoClipActivity";
    /**
     * Filesystem path resolved from the intent URI, and the file every LibVideoEditor call opens.
     */
    private String sourcePath = null;
    /**
     * Length in seconds as returned by LibVideoEditor; a value of 0 is raised to 1 in
     * loadThumbnails.
     */
    int videoDuration = 0;
    int thumbnailCount = 0;
    private ClipVideoThumbnailsView thumbnailsView = null;
    /**
     * Synchronized because the AsyncTask in loadThumbnails appends from a worker thread while
     * getThumbnail reads on the UI thread.
     */
    private List<Bitmap> thumbnails = Collections.synchronizedList(new ArrayList<Bitmap>());
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private View playButton;
    private ImageViewFitW cover;
    private Bitmap coverBitmap;
    private MediaPlayer mediaPlayer;
    private PlaybackController playerController;
    /**
     * Playback position in milliseconds; refreshCover decodes the cover frame from here.
     */
    private long currentPosition = 0;
    /**
     * The edit range in milliseconds, copied from thumbnailsView when moving from step 1 to step
     * 2; onThumbnailScroll can also move editStartTime.
     */
    private long editEndTime = 0;
    private long editStartTime = 0;
    private long editDuration = 0;
    private int thumbnailWidth;
    private int halfScreenWidth;
    private volatile boolean destroyed = false;
    /**
     * Set by onActivityResult and consumed by the next onResume, which restarts playback with the
     * picked track.
     */
    private volatile boolean musicPicked = false;
    private String outputPath = null;
    /**
     * Cleared in onPause; onPrepared and surfaceCreated start playback only while it is set.
     */
    private volatile boolean playWanted = true;
    /**
     * Adapter position that shows the selection mark: 0 is the no-music entry and 1 is the
     * local-music picker.
     */
    private int selectedMusicIndex = 0;
    /**
     * Parsed by getClipParam and written into the output file name; while both are zero, clipVideo
     * probes them again.
     */
    private float clipEndOffset = 0;
    private float clipStartOffset = 0;
    private volatile Uri musicUri = null;
    /**
     * Written on the clip worker thread and read in the runnable posted back to the UI thread.
     */
    private volatile Uri outputUri = null;
    private volatile String musicPath = null;
    private TextView titleText;
    private Topbar topbar;
    private HorizontalListView musicListView;
    private LayoutInflater inflater;
    private MusicListAdapter musicAdapter;
    private TextView cancelText;
    private View bottomLeftLayout;
    private View bottomRightLayout;
    private TextView nextText;
    private ImageView nextImage;
    private ImageView backImage;
    private TextView backView;
    private String videoPath;
    private List<MusicItem> musicItems = new ArrayList<MusicItem>();
    /**
     * When set, the next togglePlayback restarts from editStartTime instead of resuming where the
     * player paused.
     */
    private boolean seekPending = false;
    private boolean surfaceReady = false;
    private boolean playerPrepared = false;
    /**
     * Built in a field initializer on the main thread, so it runs on the main looper. The clip
     * thread posts its UI work through it as well as using it for the 102 position poll.
     */
    protected final Handler progressHandler = new PlaybackHandler(this);
    private int currentStep = 1;

    //获取视频裁剪比例
    private void getClipParam(int startSec, int durationSec, int inputHandle) {
        // Probes one subtitle per second, starting at startSec, and stops at the first non-zero
        // pair or at missing or malformed text. If no line has three whitespace-separated fields,
        // the offsets keep their previous values.
        for (int i = startSec; i < startSec + durationSec; i++) {
            String s = LibVideoEditor.getVideoSubtitle(inputHandle, i * 1000);
            if (s == null)
                break;
            String[] ss = s.split("\\s+");
            if (ss == null || ss.length != 3)
                break;
            // The first field goes to the start offset and the second to the end offset; for
            // example "0.5 0.2 x" gives 0.5 and 0.2. A "0 0 x" line moves the loop on to the next
            // second.
            clipStartOffset = Float.parseFloat(ss[0]);
            clipEndOffset = Float.parseFloat(ss[1]);
            if (clipEndOffset != 0 || clipStartOffset != 0)
                break;
        }
    }

    // 显示底部按钮和切换步骤
    private void switchStep(int step, Object data) {
        // Step 1 resets the music choice and shows the range strip. Step 2 refreshes the cover and
        // shows the music list. Step 3 requires clipVideo to have set outputUri.
        switch (step) {
            case 1:
                musicUri = null;
                musicPath = null;
                cover.setImageBitmap(coverBitmap);
                cover.setVisibility(View.VISIBLE);
                // Moves the play marker back to the start of the range so it matches where the
                // next play begins.
                currentPosition = thumbnailsView.getmEditStartTime();
                thumbnailsView.setProgress(currentPosition, true);
                thumbnailsView.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                thumbnailsView.setVisibility(View.VISIBLE);
                nextText.setText(R.string.next);
                cancelText.setText(R.string.cancel);
                backImage.setVisibility(View.GONE);
                nextImage.setVisibility(View.VISIBLE);
                musicListView.setVisibility(View.GONE);
                topbar.setTitle(getString(R.string.video_clip));
                break;
            case 2:
                thumbnailsView.setEnabled(true);
                // Decodes the frame at currentPosition synchronously into coverBitmap, on the UI
                // thread.
                refreshCover();
                topbar.setTitle(getString(R.string.select_background_music));
                thumbnailsView.setVisibility(View.GONE);
                nextText.setText(R.string.complete_txt);
                nextImage.setVisibility(View.GONE);
                cancelText.setText(R.string.previous_step);
                backImage.setVisibility(View.VISIBLE);
                // A new adapter is built each time step 2 is entered, and the selection listener
                // is bound again.
                musicAdapter = new MusicListAdapter(this);
                musicListView.setVisibility(View.VISIBLE);
                musicListView.setAdapter(musicAdapter);
                musicListView.setOnItemSelectedListener(this);
                break;
            case 3:
                Intent intent = new Intent(this, PublishVideoActivity.class);
                intent.setData(outputUri);
                startActivity(intent);
                // Finishing removes the clip screen, so Back from the publish screen does not
                // return here.
                finish();
                break;
        }
    }

    // 视频裁剪
    private void clipVideo(final String clipAudioPath, final boolean dubOriginal) {
        // The dialog is shown on the UI thread; opening, probing and clipping all run on the new
        // thread.
        LoadingDialog.show(LocalVideoClipActivity.this, DomorApplication.getContext().getString(R.string.isloading), false, false, null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    int inputHandle = LibVideoEditor.openInputFile(sourcePath, 0);
                    // Whole seconds, truncated: 12750 ms of range gives 12.
                    int nClipDur = (int) (editDuration / 1000);

                    // 获得偏移量
                    int offset = (int) (editStartTime / 1000);
                    // The offsets are probed once and then reused by later clips in the same
                    // session.
                    if (clipEndOffset == 0 && clipStartOffset == 0)
                        LocalVideoClipActivity.this.getClipParam(offset, nClipDur, inputHandle);
                    String ss = sourcePath;
                    int n = ss.lastIndexOf("/");
                    String s1;
                    if (n < 0) {
                        s1 = sourcePath;
                    } else {
                        s1 = sourcePath.substring(n + 1);
                    }
                    // Builds the name as
                    // clipDir/<millis>_<base>_<offset>_<dur>_<endOffset>_<startOffset><ext>. For
                    // example "/sd/run.mov" with offset 3, duration 12 and zero offsets gives
                    // "<millis>_run_3_12_0.0_0.0.mov", since a float concatenates as "0.0".
                    n = s1.lastIndexOf(".");
                    if (n >= 0) {
                        outputPath = FileRepository.clipDir + "/" + System.currentTimeMillis() + "_" + s1.substring(0, n) + "_"
                                + String.valueOf(offset) + "_" + String.valueOf(nClipDur) + "_" + clipEndOffset
                                + "_" + clipStartOffset + s1.substring(n);
                    } else {
                        // A name without a dot keeps its whole name and gets ".mp4" added.
                        outputPath = FileRepository.clipDir + "/" + System.currentTimeMillis() + "_" + s1 + "_"
                                + String.valueOf(offset) + "_" + String.valueOf(nClipDur) + "_" + clipEndOffset
                                + "_" + clipStartOffset + ".mp4";
                    }

                    getCacheDir();
                    long t1 = System.currentTimeMillis();
                    Logger.debug(TAG, "(int)(mEditStartTime/1000)===" + offset);
                    Logger.debug(TAG, "(int)(mEditTime/1000)===" + nClipDur);
                    // musicPath is passed straight through as clipAudioPath and is null when no
                    // track was chosen.
                    LibVideoEditor.clipVideo(inputHandle, offset, nClipDur, clipAudioPath, outputPath);
                    LibVideoEditor.closeInputFile(inputHandle);
                    long t2 = System.currentTimeMillis();
                    Logger.debug("haha", "t = " + (t2 - t1));
                    // Success is judged only by whether the output file exists after the native
                    // call.
                    File destFile = new File(outputPath);
                    if (destFile.isFile()) {
                        // Builds a file URI and then decodes its percent escapes, so the URI
                        // string carries the raw path.
                        outputUri = Uri.parse(Uri.decode(Uri.fromFile(destFile).toString()));
                    } else {
                        outputUri = null;
                    }
                    // Both outcomes are posted to progressHandler so that dialog, toast and
                    // navigation run on the main thread.
                    if (outputUri != null)
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss(LocalVideoClipActivity.this);
                                // Registers the new file in MediaStore with its path, the current
                                // time as DATE_TAKEN and the range length in milliseconds as
                                // DURATION.
                                ContentResolver contentResolver = getContentResolver();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, outputPath);
                                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                                values.put(MediaStore.Video.Media.DURATION, editDuration);
                                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                currentStep = 3;
                                switchStep(currentStep, outputUri);
                            }
                        });
                    else
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss(LocalVideoClipActivity.this);
                                ToastUtil.show(LocalVideoClipActivity.this,R.string.video_clip_fail);
                            }
                        });
                } catch (final Exception e) {
                    e.printStackTrace();
                    progressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss(LocalVideoClipActivity.this);
                            ToastUtil.show(LocalVideoClipActivity.this,R.string.video_clip_fail);
                        }
                    });

                }
            }
        }).start();
    }

    // 初始化标题栏
    private void initTopbar() {
        titleText = (TextView) findViewById(R.id.text_title);
        titleText.setText(getString(R.string.video_clip));
        topbar = (Topbar) findViewById(R.id.topbar);
        // Topbar.init runs before switchStep sets the title for each step.
        topbar.init();
    }

    // 初始化按钮逻辑
    private void initBottomBar() {
        cancelText = (TextView) findViewById(R.id.text_back_bottom);
        nextText = (TextView) findViewById(R.id.text_select_bottom);
        nextText.setText(getString(R.string.next));
        nextImage = (ImageView) findViewById(R.id.image_next_bottom);
        backImage = (ImageView) findViewById(R.id.image_back_bottom);
        cancelText.setText(getString(R.string.cancel));
        bottomLeftLayout = findViewById(R.id.bottom_left_layout);
        bottomRightLayout = findViewById(R.id.bottom_right_layout);
        // Both bottom areas go to onClick, which decides by currentStep what "back" and "next" do.
        bottomLeftLayout.setOnClickListener(this);
        bottomRightLayout.setOnClickListener(this);
        cancelText.setVisibility(View.VISIBLE);
        nextText.setVisibility(View.VISIBLE);
    }

    // 准备视频播放器
    private void prepareMediaPlayer() {
        try {
            // reset returns the player to idle, which setDataSource requires. prepareAsync returns
            // at once, and onPrepared fires later.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            // Setup errors are only printed, so this call does not lead to onPrepared.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 开始播放
    private void startPlayback() {
        seekPending = false;
        // PlaybackController starts from the range start together with the chosen music URI;
        // musicUri is null for the original sound.
        playerController.play(editStartTime, musicUri);
        // Starts the once-a-second poll in PlaybackHandler that tracks the marker and stops at the
        // range end.
        progressHandler.sendEmptyMessage(102);
        thumbnailsView.setEnabled(true);
        playButton.setVisibility(View.GONE);
        cover.setVisibility(View.GONE);
    }

    // 暂停播放
    private void pausePlayback() {
        playerController.pause();
        // Removing the pending 102 messages ends the poll loop, so a later start begins a single
        // new loop.
        progressHandler.removeMessages(102);
        thumbnailsView.setEnabled(true);
        playButton.setVisibility(View.VISIBLE);
    }

    // 切换播放和暂停状态
    private void togglePlayback() {
        // A pending seek restarts from editStartTime. Otherwise the player resumes at its current
        // position and the poll starts again.
        if (seekPending) {
            pausePlayback();
            seekPending = false;
            startPlayback();
        } else {
            playerController.resume();
            progressHandler.sendEmptyMessage(102);
            thumbnailsView.setEnabled(true);
            playButton.setVisibility(View.GONE);
            cover.setVisibility(View.GONE);
        }
    }

    // 加载帧并播放
    private void loadThumbnails() {
        // A zero handle means the file could not be opened; then no thumbnails, dialog or player
        // preparation follow.
        int inputHandle = LibVideoEditor.openInputFile(sourcePath, 0);
        if (inputHandle != 0) {
            videoDuration = LibVideoEditor.getVideoDuration(inputHandle);
            // The interval is chosen so that about thumbnailSegments frames cover the longer of
            // the video and maxDurationSec. For example, 600 s gives an interval of ceil(300/6)=50
            // and 12 frames, and 100 s gives ceil(100/6)=17 and ceil(100/17)=6 frames. The static
            // interval is overwritten for the whole class.
            if (videoDuration >= maxDurationSec) {
                // 除法结果向上取整
                thumbnailIntervalSec = (int) Math.ceil(maxDurationSec * 1.0f / thumbnailSegments);
                // 除法结果向上取整
                thumbnailCount = (int) Math.ceil(videoDuration * 1.0f
                        / thumbnailIntervalSec);
            } else {
                if (videoDuration < maxDurationSec
                        && videoDuration >= thumbnailSegments) {
                    // 除法结果向上取整
                    thumbnailIntervalSec = (int) Math.ceil(videoDuration
                            * 1.0f / thumbnailSegments);
                    // 除法结果向上取整
                    thumbnailCount = (int) Math.ceil(videoDuration * 1.0f
                            / thumbnailIntervalSec);
                } else {
                    // Videos shorter than thumbnailSegments seconds get one frame per second: 4 s
                    // gives 4 frames.
                    thumbnailIntervalSec = 1;
                    thumbnailCount = videoDuration;
                }
            }
            // Raised after thumbnailCount is computed, so a 0 s video still extracts no frames
            // while the strip gets a duration of 1.
            if (videoDuration == 0) {
                videoDuration++;
            }
            thumbnailsView.initThumbnails(thumbnailCount, videoDuration, this);

            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... nothing) {
                    // The cover frame at 0 ms is decoded into the shared 640x360 coverBitmap
                    // before any thumbnail.
                    LibVideoEditor.getBitmapAt(inputHandle, 0, coverBitmap);
                    for (int i = 0; i < thumbnailCount; i++) {
                        // Offset in milliseconds: with an interval of 17 s, frame 3 is taken at
                        // 51000 ms.
                        int offset = thumbnailIntervalSec * i * 1000;
                        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.RGB_565);
                        LibVideoEditor.getBitmapAt(inputHandle, offset, bitmap);
                        // Crops the left thumbnailWidth pixels of the 320x180 frame; createBitmap
                        // requires thumbnailWidth to be at most 320.
                        Bitmap bitmapShow = Bitmap.createBitmap(bitmap, 0, 0, thumbnailWidth, 180);
                        thumbnails.add(bitmapShow);
                    }
                    // The handle is closed on the worker thread only after every frame has been
                    // read.
                    LibVideoEditor.closeInputFile(inputHandle);
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the UI thread before doInBackground starts.
                    LoadingDialog.show(LocalVideoClipActivity.this, DomorApplication.getContext().getString(R.string.isloading), false, false, null);
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    // 准备视频播放
                    prepareMediaPlayer();
                    LoadingDialog.dismiss(LocalVideoClipActivity.this);
                    thumbnailsView.invalidate();
                    switchStep(currentStep, null);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** 加载音乐 */
    private void loadMusicList() {
        // The list always starts with two fixed entries: "no music" (order 0) and "local music"
        // (order 1). The adapter and onItemSelected rely on these keeping positions 0 and 1.
        File f = new File(FileRepository.musicDir);
        File[] items = f.listFiles();
        MusicItem noItem = new MusicItem();
        noItem.title = getString(R.string.no_music);
        noItem.sortOrder = 0;
        musicItems.add(noItem);
        MusicItem localItem = new MusicItem();
        localItem.title = getString(R.string.local_music);
        localItem.sortOrder = 1;
        musicItems.add(localItem);
        if (items != null && items.length > 0) {
            for (File item : items) {
                // Only subdirectories become tracks; plain files in musicDir are skipped.
                if (!item.isFile()) {
                    MusicItem musicItem = new MusicItem();
                    String name = item.getName();
                    // A folder name like "rock_2" gives the key "rock", which may map to a display
                    // title in musicTitles, and order 2+1=3. A name without "_" or without a
                    // number after it throws.
                    String[] splitedName = name.split("_");
                    name = splitedName[0];
                    if (DomorApplication.getInstance().musicTitles.containsKey(name)) {
                        name = DomorApplication.getInstance().musicTitles.get(name);
                    }
                    musicItem.title = name;
                    // The +1 keeps every track with a suffix of 0 or more at or after the fixed
                    // entries. Collections.sort is stable, so a tie at 1 leaves "local music"
                    // ahead.
                    musicItem.sortOrder = Integer.valueOf(splitedName[1]) + 1;
                    File[] subItems = item.listFiles();
                    for (File subItem : subItems) {
                        // A file named "cover" gives the tile image and one named "music" the
                        // audio; a missing one leaves its path null.
                        if (subItem.getName().equals("cover")) {
                            musicItem.coverPath = subItem.getAbsolutePath();
                        } else if (subItem.getName().equals("music")) {
                            musicItem.musicPath = subItem.getAbsolutePath();
                        }
                    }
                    Logger.debug(TAG, "mSelectMusicItem  mCoverFilePath ===" + musicItem.coverPath);
                    musicItems.add(musicItem);
                }
            }
            Collections.sort(musicItems, new Comparator<MusicItem>() {
                @Override
                public int compare(MusicItem t1, MusicItem t2) {
                    return t1.sortOrder - t2.sortOrder;
                }
            });
        }
    }

    /** 获取封面 */
    private void refreshCover() {
        // Decodes the frame at currentPosition in milliseconds into the existing coverBitmap,
        // synchronously on the calling thread.
        int inputHandle = LibVideoEditor.openInputFile(sourcePath, 0);
        LibVideoEditor.getBitmapAt(inputHandle, currentPosition, coverBitmap);
        LibVideoEditor.closeInputFile(inputHandle);
    }

    /** 加载视频并获得路径 */
    private void loadInputVideo() {
        Uri inputUri = getIntent().getData();
        String inputUriStr = inputUri.toString();
        Logger.debug(TAG, "uriString===" + inputUriStr);
        // MediaStore URIs are resolved through the DATA column and file URIs by their path. Any
        // other scheme leaves sourcePath null and closes the screen.
        if (inputUriStr.startsWith("content://media/")) {
            String[] proj = {MediaStore.Video.Media.DATA};
            Cursor cursor = getContentResolver().query(inputUri, proj, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // 获得视频文件路径
                    sourcePath = cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (inputUriStr.startsWith("file:///")) {
            sourcePath = inputUri.getPath();
        }
        if (sourcePath == null) {
            finish();
            return;
        }
        // The player plays the same file that LibVideoEditor reads.
        videoPath = sourcePath;
        loadMusicList();
        loadThumbnails();
    }

    // 调整视频播放窗口大小 / 按比例缩放
    private void adjustSurfaceSize() {
        // The surface spans the full screen width at 16:9: a 1080 px width gives 1080*9/16 = 607
        // px. onVideoSizeChanged later adapts it to the real video.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        @SuppressWarnings("deprecation")
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView
                .getLayoutParams();
        lp.width = dm.widthPixels;
        // 设置16：9的比例
        lp.height = (int) (dm.widthPixels * 9.0f / 16);
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
        surfaceView.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_clip);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The strip width minus 138 px is split among the segments: a 1080 px screen gives
        // (1080-138)/6 = 157 px per thumbnail.
        thumbnailWidth = (dm.widthPixels - 138) / thumbnailSegments;
        // Half the screen width sizes the music tiles in MusicListAdapter.
        halfScreenWidth = dm.widthPixels / 2;

        thumbnailsView = (ClipVideoThumbnailsView) findViewById(R.id.image_video_thumbnails_list);
        musicListView = (HorizontalListView) findViewById(R.id.select_audio_gridview);
        thumbnailsView.setEnabled(true);
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        // Allocated once and reused as the target of every cover decode until onDestroy recycles
        // it.
        coverBitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.RGB_565);
        cover = (ImageViewFitW) findViewById(R.id.image_cover);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceView.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        adjustSurfaceSize();

        // Created before loadInputVideo because the task started there prepares this player when
        // it finishes.
        mediaPlayer = new MediaPlayer();
        playerController = new PlaybackController(mediaPlayer, this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        currentStep = 1;
        // The load finishes in onPostExecute, which the main looper runs only after onCreate
        // returns. The bottom bar views that switchStep touches are therefore assigned by then.
        loadInputVideo();
        initTopbar();
        initBottomBar();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Releases the player and recycles all extracted bitmaps so their pixel memory is freed
        // with the screen.
        destroyed = true;
        mediaPlayer.release();
        for (Bitmap bitmap : thumbnails) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        thumbnails.clear();
        if (coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume. A picked track therefore arrives here and
        // restarts playback from the range start if the surface already exists.
        if (musicPicked) {
            musicPicked = false;
            if (musicUri != null) {
                playWanted = true;
                seekPending = true;
                playerPrepared = true;
                if (surfaceReady) {
                    togglePlayback();
                }
            }
        }
        // onPause clears playWanted, so a plain return to the screen shows the play button over
        // the cover frame from where playback stopped.
        if (!playWanted) {
            playButton.setVisibility(View.VISIBLE);
            cover.setVisibility(View.VISIBLE);
            cover.setImageBitmap(coverBitmap);
        }
    }

    // 完成返回整体处理
    @Override
    public void onBackPressed() {
        // The dialog callback reports id 0 or 1; only id 1 closes the screen.
        DialogHelper.showDialog(this, getString(R.string.abandon_clip_videop), getString(R.string.ok), getString(R.string.cancel), true, true, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case 0:
                        DialogHelper.dismissDialog(LocalVideoClipActivity.this);
                        break;
                    case 1:
                        DialogHelper.dismissDialog(LocalVideoClipActivity.this);
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback needs both the prepared player and the surface. Whichever of onPrepared and
        // surfaceCreated arrives last starts it.
        playerPrepared = true;
        if (playWanted && surfaceReady) {
            startPlayback();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.debug("haha", "duration = " + videoDuration);
        // Resizes the surface to the video's own aspect ratio, replacing the 16:9 size set in
        // onCreate.
        Util.applySurfaceAspect(this, surfaceView, mp.getVideoWidth(), mp.getVideoHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is attached here each time the surface is created, since playback can only
        // appear after it exists.
        surfaceReady = true;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
        if (playerPrepared && playWanted) {
            togglePlayback();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that onResume and onPrepared do not start playback without a surface.
        surfaceReady = false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onClick(View v) {
        // Tapping the video pauses it, and the play button toggles it.
        if (playButton == v) {
            togglePlayback();
        } else if (surfaceView == v) {
            pausePlayback();
        } else if (bottomLeftLayout == v) {
            // In step 2 the left button returns to step 1 with playback stopped, and the next play
            // starts from the range start.
            if (currentStep == 1) {
                onBackPressed();
            } else if (currentStep == 2) {
                playWanted = false;
                seekPending = true;
                pausePlayback();
                currentStep = 1;
                switchStep(currentStep, null);
            }
        } else if (bottomRightLayout == v) {
            if (currentStep == 1) {
                playWanted = true;
                seekPending = true;
                // The range is read from the strip only here, so later strip changes in step 2 do
                // not change what gets clipped.
                editEndTime = thumbnailsView.getmEditEndTime();
                editStartTime = thumbnailsView.getmEditStartTime();
                editDuration = thumbnailsView.getmEditTime();
                togglePlayback();
                currentStep = 2;
                switchStep(currentStep, null);
                // Set after the adapter is built; the adapter reads the index when it draws, so
                // "no music" shows as selected.
                selectedMusicIndex = 0;
            } else if (currentStep == 2) {
                pausePlayback();
                File sourceFile = new File(sourcePath);
                if (sourceFile.isFile()) {
                    // Estimates the clip's share of the file and adds a fixed 200,000,000 bytes. A
                    // 500 MB source with a 60,000 ms range of a 600 s video needs
                    // 500e6*60000/600/1000 = 50 MB + 200 MB = 250 MB.
                    long spaceNeed = (long) (sourceFile.length() * 1.0f * editDuration / videoDuration / 1000) + 200000000L;
                    long extStorageAvailable = FileRepository.getFreeSpace();
                    if (extStorageAvailable < spaceNeed) {
                        //SDCard空间不足
                        ToastUtil.show(this, R.string.no_external_card);
                        return;
                    }
                    pausePlayback();
                    // Nothing happens when sourcePath is no longer a regular file.
                    clipVideo(musicPath, true);
                }
            }
        } else if (backView == v) {
            finish();
        }
    }

    // 拖动标尺
    @Override
    public void onThumbnailScroll(int scrollValue, boolean isWhose, int segment) {
        // scrollValue 滚动的值
        // isWhose 拖动的哪条边
        long pos = (videoDuration * scrollValue * 1000L) / segment;
        Logger.debug("haha", "time = " + pos);
        // Only when isWhose is true does the preview seek and editStartTime follow the drag;
        // otherwise the value is only logged.
        if (isWhose) {
            if (cover.getVisibility() == View.VISIBLE) {
                cover.setVisibility(View.GONE);
            }
            pausePlayback();
            currentPosition = pos;
            mediaPlayer.seekTo((int) pos);
            editStartTime = pos;
        }
    }

    @Override
    public Bitmap getThumbnail(int index) {
        // Frames are appended in order by the background task, so indexes not extracted yet return
        // null.
        if (index < thumbnails.size()) {
            return thumbnails.get(index);
        }
        return null;
    }

    @Override
    protected void onPause() {
        pausePlayback();
        // Kept in milliseconds so that refreshCover and the next step show the frame where
        // playback stopped.
        currentPosition = mediaPlayer.getCurrentPosition();
        super.onPause();
        playWanted = false;
        refreshCover();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is treated as a picked track; the picker is launched only from step 2, where
        // musicAdapter exists.
        if (resultCode == RESULT_OK) {
            Logger.debug("VideoClipActivity", "data.getStringExtra==" + data.getStringExtra("path"));
            musicPicked = true;
            musicPath = data.getStringExtra("path");
            musicUri = data.getData();
            // Marks the "local music" tile; playback with the new track starts in the following
            // onResume.
            selectedMusicIndex = 1;
            musicAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        pausePlayback();
        playWanted = true;
        // Choosing the already selected entry again restarts playback. With seekPending set,
        // togglePlayback plays from editStartTime.
        if (position != 1 && selectedMusicIndex == position) {
            currentPosition = 0;
            playerController.seekTo(currentPosition);
            seekPending = true;
            togglePlayback();
            return;
        }
        // Position 1 opens the picker and moves the mark only after a result comes back.
        if (position != 1) {
            selectedMusicIndex = position;
            musicAdapter.notifyDataSetChanged();
        }
        switch (position) {
            case 0:
                // Clears the music so the preview plays the original sound from the range start.
                musicUri = null;
                musicPath = null;
                seekPending = true;
                playButton.setVisibility(View.GONE);
                cover.setVisibility(View.GONE);
                playWanted = true;
                musicPicked = false;
                currentPosition = editStartTime;
                togglePlayback();
                break;
            case 1:
                Intent intent = new Intent();
                intent.setClass(this, MusicPickActivity.class);
                // Passes the current music URI so the picker receives the present choice.
                intent.setData(musicUri);
                startActivityForResult(intent, 1);
                break;
            default:
                seekPending = true;
                // Built-in tracks play from the "music" file in their folder.
                musicUri = Uri.fromFile(new File(musicItems.get(position).musicPath));
                musicPath = musicItems.get(position).musicPath;
                playButton.setVisibility(View.GONE);
                cover.setVisibility(View.GONE);
                playWanted = true;
                musicPicked = false;
                currentPosition = editStartTime;
                togglePlayback();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Holds the activity through WeakHandler; when getOwner returns null the message is dropped.
     */
    protected static class PlaybackHandler extends WeakHandler<LocalVideoClipActivity> {
        public PlaybackHandler(LocalVideoClipActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalVideoClipActivity activity = getOwner();
            if (activity != null) {
                switch (msg.what) {
                    case 102:
                        activity.currentPosition = activity.mediaPlayer.getCurrentPosition();
                        // The position is checked once a second, so playback can run past the
                        // range end by up to about a second before it stops.
                        if (activity.currentPosition >= activity.thumbnailsView.getmEditEndTime()) {
                            activity.seekPending = true;
                            // pausePlayback removes pending 102 messages, so the loop ends here
                            // until playback starts again.
                            activity.pausePlayback();
                            activity.currentPosition = activity.editStartTime;
                            if (activity.currentStep == 1) {
                                activity.thumbnailsView.setEnabled(true);
                                activity.thumbnailsView.setProgress(activity.currentPosition, activity.mediaPlayer.isPlaying());
                            }
                        } else {
                            if (activity.currentStep == 1) {
                                Logger.debug(TAG, "mEditStartTime==" + activity.editStartTime);
                                activity.thumbnailsView.setProgress(activity.currentPosition, activity.mediaPlayer.isPlaying());
                            }
                            // Only the still-playing branch schedules the next poll.
                            sendEmptyMessageDelayed(102, 1000);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Binds musicItems to the horizontal list, marking the entry at selectedMusicIndex.
     */
    private class MusicListAdapter extends BaseAdapter {
        private Context context;

        public MusicListAdapter(Context context) {
            this.context = context;
            // Sets the activity's shared inflater, which getView uses.
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return musicItems.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position itself; callers look items up in musicItems by position.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse their holder; the sizes below are set only when a row is first
            // inflated.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.select_audio_item, null);
                RelativeLayout mSeletLayout = (RelativeLayout) view.findViewById(R.id.selet_layout);
                holder.titleText = (TextView) view.findViewById(R.id.select_audio_item_text);
                holder.thumbnailImage = (ImageViewFitW) view.findViewById(R.id.select_audio_item_img);
                ViewGroup.LayoutParams imgLayoutParams = holder.thumbnailImage.getLayoutParams();
                // Both the tile image and the selection mark are square, a quarter of the screen
                // width, drawn over a half-width row.
                imgLayoutParams.height = halfScreenWidth / 2;
                imgLayoutParams.width = halfScreenWidth / 2;
                holder.thumbnailImage.setLayoutParams(imgLayoutParams);
                holder.selectedMark = (ImageViewFitW) view.findViewById(R.id.cd_selected_img);
                ViewGroup.LayoutParams params = holder.selectedMark.getLayoutParams();
                params.height = halfScreenWidth / 2;
                params.width = halfScreenWidth / 2;
                holder.selectedMark.setLayoutParams(params);
                holder.selectedMark.setImageResource(R.drawable.cd_select);
                ViewGroup.LayoutParams lp = mSeletLayout.getLayoutParams();
                lp.width = halfScreenWidth;
                mSeletLayout.setLayoutParams(lp);
                view.setTag(holder);
            }
            ViewGroup.LayoutParams txtParams = holder.titleText.getLayoutParams();
            txtParams.width = halfScreenWidth;
            holder.titleText.setLayoutParams(txtParams);
            holder.titleText.setText(musicItems.get(pos).title);
            // Positions 0 and 1 use fixed drawables; every other track decodes its cover file on
            // the UI thread at each bind.
            if (pos == 0) {
                holder.thumbnailImage.setImageResource(R.drawable.no_music);
            } else if (pos == 1) {
                holder.thumbnailImage.setImageResource(R.drawable.cd_local_music);
            } else {
                holder.thumbnailImage.setImageBitmap(BitmapFactory.decodeFile(musicItems.get(pos).coverPath));
            }
            if (selectedMusicIndex == pos) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Caches the row's views in the view tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageViewFitW thumbnailImage;
        ImageViewFitW selectedMark;
        TextView titleText;
    }

    /**
     * One entry of the music list; sortOrder decides its position after sorting.
     */
    private class MusicItem {
        String title;
        int sortOrder;
        String coverPath;
        String musicPath;
    }

}
