/*
 * Plays a live video stream on a SurfaceView. startPlay gets a decoder port from Player and a
 * client from NPClient, then opens the stream URL. NPClient delivers the stream through onNPCData:
 * type 0 data opens the decoder stream and starts rendering to the surface holder, and types 1 and
 * 2 are fed into the decoder. Playback only starts through restartPlayback once the surface
 * exists; it stops the previous session first, and onStop runs stopPlay, which frees the port and
 * client. When the encoding type changes, the decoded picture size drives an animated change of
 * the surface height; subclasses supply the layout, URL, message handling and click action.
 */
package com.oblatix.sports.device;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.DonotConfusion;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.international.R;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

public abstract class BasePlayerActivity extends BaseActivity implements PlayerCallBack.PlayerEncTypeChgCB,
        NPClientCB.NPCDataCB, NPClientCB.NPCMsgCB {
    private static final String TAG = Logger.getTag(BasePlayerActivity.class);

    protected SurfaceView surfaceView;
    protected RelativeLayout videoFrame;
    private SurfaceHolder surfaceHolder;

    private int displayState = 0;
    protected volatile boolean running = false;
    protected boolean started = false;
    /**
     * Static, so every instance shares one Player and one NPClient; onCreate reassigns both from
     * getInstance.
     */
    private static Player player = null;
    private static NPClient npClient = null;
    /**
     * -1 means no decoder port is held; startPlay and stopPlay both treat only 0..15 as a held
     * port.
     */
    private int portId = -1;
    /**
     * -1 means no network client is held; stopPlay only closes a client when this is 0 or more.
     */
    private int clientId = -1;
    /**
     * 2*1024*1024 = 2097152 bytes, passed as the buffer size to openStreamAdvanced.
     */
    private static int streamBufferSize = 2*1024*1024;
    private NPClient.NPCSignalProtocol signalProtocol = null;
    private boolean stopRequested = false;

    /**
     * surfaceReady gates restartPlayback; playPending asks for playback to start once the surface
     * is created.
     */
    public boolean surfaceReady = false;
    public boolean playPending = false;

    /**
     * Created while the activity is constructed, so it uses that thread's looper; every message
     * goes to the subclass's dispatchMessage.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            BasePlayerActivity.this.dispatchMessage(msg);
        }
    };

    public abstract void dispatchMessage(Message msg);

    public abstract void setContentLayout();

    public abstract void showNoSdcardDialog();

    public abstract String getStreamUrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the surface and video frame come from the
        // subclass layout.
        setContentLayout();
        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNoSdcardDialog();
            }
        });
        surfaceHolder = surfaceView.getHolder();
        videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
        surfaceHolder.addCallback(surfaceCallback);

        player = org.MediaPlayer.PlayM4.Player.getInstance();
        npClient = org.hik.np.NPClient.getInstance();
        signalProtocol = new NPClient.NPCSignalProtocol();

        // Sizes the surface to 16:9 before the first stream arrives; onEncTypeChg later animates
        // the height.
        adjustSurfaceSize();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy ");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // A resume alone never restarts playback; only surfaceCreated can set this flag again.
        playPending = false;
        super.onResume();
    }

    @Override
    public void onStop() {
        // Releases the decoder port and network client whenever the activity stops, before the
        // superclass runs.
        stopPlay();

        super.onStop();
    }

    @Override
    public void onNPCData(int nHandle, int nDataType, byte[] pData, int nLen, byte[] pReserved) {
        // nDataType picks the action: 0 opens and starts the decoder, 1 and 2 are stream data,
        // anything else is only logged.
        switch (nDataType) {
            case 0:
                if (null != player) {
                    if (!player.setStreamOpenMode(portId, 0)) {
                        Log.e(TAG, "onNPCData setStreamOpenMode fail");
                    }

                    // The nLen bytes in pData are passed as session info of type 1 together with
                    // the 2097152-byte buffer size.
                    Player.SESSION_INFO struInfo = new Player.SESSION_INFO();
                    struInfo.nInfoLen = nLen;
                    struInfo.nInfoType = 1;

                    if (!player.openStreamAdvanced(portId, NPClient.NPCTransmit.NPC_TRANSMIT_UDP, struInfo, pData, streamBufferSize)) {
                        Log.e(TAG, "onNPCData openStreamAdvanced fail err="+ player.getLastError(portId));
                    }


                    // Each failed step is logged and the next step still runs, so play is
                    // attempted even when the open failed.
                    if (!player.play(portId, surfaceHolder)) {
                        Log.e(TAG, "onNPCData play fail");
                    }
                }
                break;
            case 1:
            case 2:
                if (null != player) {
                    // Raw stream bytes go straight to the decoder port opened by the type 0 case.
                    player.inputData(portId, pData, nLen);
                }
                break;
            default:
                Log.e(TAG, "onNPCData nDataType="+ nDataType);
                break;
        }
    }

    @Override
    public void onNPCMsg(int nHandle, int nMessage, byte[] pData, int nLen, byte[] pReserved) {

    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug(TAG, "surfaceDestroyed ");
            // Clearing both flags makes restartPlayback return at once until the surface is
            // created again.
            surfaceReady = false;
            playPending = false;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            Logger.debug(TAG, "surfaceCreated ");
            // playPending is only set on hotspot Wi-Fi; on other networks creating the surface
            // does not start playback here.
            if (DeviceUtils.isHotspotWifi()){
                playPending = true;
            }
            surfaceReady = true;
            // surfaceReady is always true at this point, so playback restarts exactly when
            // playPending is set.
            if(surfaceReady && playPending) {
                restartPlayback();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.debug(TAG, "surfaceChanged ");

        }
    };

    /**
     * Lets ObjectAnimator drive the surface height: the property name "height" resolves to
     * setHeight, which writes the layout params on each frame.
     */
    private static class VideoSizeChangeAnim implements DonotConfusion {
        private SurfaceView mSurfaceView;

        public VideoSizeChangeAnim(SurfaceView view) {
            mSurfaceView = view;
        }

        public int geHeight() {
            return mSurfaceView.getLayoutParams().height;
        }

        public void setHeight(int height) {
            ViewGroup.LayoutParams param = mSurfaceView.getLayoutParams();
            param.height = height;
            mSurfaceView.setLayoutParams(param);
        }
    }

    /**
     * Filled by getPictureSize in onEncTypeChg and read later inside the UI-thread runnable.
     */
    Player.MPInteger picWidth = new Player.MPInteger();
    Player.MPInteger picHeight = new Player.MPInteger();

    @Override
    public void onEncTypeChg(int i) {
        Logger.debug(TAG, "onEncTypeChg");
        if (player.getPictureSize( portId, picWidth, picHeight)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final VideoSizeChangeAnim animHolder = new VideoSizeChangeAnim( surfaceView);
                    final int oldHeight = surfaceView.getLayoutParams().height;
                    // A null result skips the animation, so the surface keeps its current height.
                    Point point = Util.computePreviewSize(BasePlayerActivity.this, surfaceView, picWidth.value, picHeight.value);
                    if(point != null) {
                        // Animates from the current layout height to the computed preview height
                        // over 100 ms.
                        ObjectAnimator animator = ObjectAnimator.ofInt(animHolder, "height",  oldHeight, point.y);
                        animator.setDuration(100);
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Fixes the surface buffer to the decoded picture size when the
                                // animation starts.
                                surfaceView.getHolder().setFixedSize( picWidth.value, picHeight.value);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    }
                }
            });
        }
    }

    /**
     * Fills the screen width and sets a 16:9 height; for example, a width of 1080 px gives
     * 9*1080/16 = 607.5, cast down to 607.
     */
    protected void adjustSurfaceSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        ViewGroup.LayoutParams param = surfaceView.getLayoutParams();
        param.width = metrics.widthPixels;
        final int height = (int) (9.0f * metrics.widthPixels / 16.0f);
        param.height = height;

        surfaceView.setLayoutParams(param);
        surfaceView.invalidate();
        surfaceView.requestLayout();
    }

    /**
     * Synchronized so two restarts cannot interleave; stopping first releases any held port and
     * client before new ones are taken.
     */
    public synchronized void restartPlayback() {

        if (!surfaceReady) return;

        this.stopPlay();
        this.startPlay();
    }

    public void startPlay() {

        if (null == player || null == npClient || null == signalProtocol) {
            Log.e(TAG, "startPlay player == null  || npclient == null || NPCProtocol == null" );
            return;
        }

        portId = player.getPort();
        // Only ports 0..15 count as valid; stopPlay uses the same range to decide whether to free
        // the port.
        if (portId < 0 || portId > 15) {
            Log.e(TAG, "startPlay getPort fail portID="+ portId);
            return;
        }

        // A negative id means creation failed; the URL is read again further down for npcOpen.
        clientId = npClient.npcCreate(getStreamUrl(), 0);
        if (clientId < 0) {
            Log.e(TAG, "startPlay npcCreate fail clientID="+ clientId);
            return;
        }

        npClient.npcSetTransmitMode(clientId, NPClient.NPCTransmit.NPC_TRANSMIT_UDP, 0);
        // The timeout is passed as 300000; its unit is whatever npcSetTimeout expects.
        npClient.npcSetTimeout(clientId, 300000);

        // Routes encoding-type changes on this port to onEncTypeChg.
        player.setEcnTypeChgCB(portId, this);

        // 将 String url 转化成 Byte[]
        byte[] szUrl = null;
        // The URL is copied into an array one byte longer and ended with 0; for example, "abc"
        // gives 3 bytes and a 4-byte array whose last entry is 0. getBytes uses the platform
        // default charset.
        if (getStreamUrl() != null) {
            byte[] bytes = getStreamUrl().getBytes();
            try {
                szUrl = new byte[bytes.length + 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            for(int i = 0; i < bytes.length; i++) {
                szUrl[i] = bytes[i];
                Log.i(TAG , "NPCCreate szUrl[" + i + "]=" + (int)szUrl[i]);
            }
            szUrl[szUrl.length - 1] = 0;
        }

        // If this fails the client stays created with clientId set, so the next stopPlay still
        // closes and destroys it.
        int nRet = npClient.npcSetMsgCallBack(clientId, this, null);
        if (0 != nRet) {
            Log.e(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
            return;
        }

        // Passing this as the data callback makes the stream arrive through onNPCData.
        int nopen = npClient.npcOpen(clientId, this, szUrl);
        if (0 != nopen) {
            Logger.error(TAG, "startPlay npcOpen fail nopen=" + nopen);
        }
    }

    /**
     * Stops, closes and frees the decoder port, then closes and destroys the client, resetting
     * each id to -1 so a second call does nothing.
     */
    public void stopPlay() {
        Log.i(TAG , "stopPlay portID = " + portId + "   clientId = " + clientId);
        if (null != player) {
            if (portId >= 0 && portId <= 15) {
                Log.i(TAG , "stopPlay1" );
                player.stop(portId);
                player.closeStream(portId);
                player.freePort(portId);
                portId = -1;
            }
        }

        if (null != npClient) {
            if (clientId >= 0) {
                Log.i(TAG , "stopPlay2" );
                npClient.npcClose(clientId);
                npClient.npcDestroy(clientId);
                clientId = -1;
            }
        }
    }

}
