/*
 * Runs the camera screen for a car recorder. It plays the device's RTSP live stream through
 * BasePlayerActivity, mirrors device state into the inherited params map, and sends control
 * requests through DeviceRequestTask. Replies reach handleResponse: a 1024 reply fills modeList
 * and starts a combined 1026/1025 request, and each successful 1025 reply replaces params and
 * redraws the parameter line, the battery icon and, once per refresh, the controls. Device
 * notifications arrive in onNotifyReceived and preview state changes in onEventMainThread.
 * Emergency recording is tracked by recordingState and recordStartTime, which the message 2 timer
 * loop and the progress animator read. A Driving Mode value of No, or a Driving EXIT notification,
 * opens S5CameraActivity and finishes this one, and the stored value stops onDestroy from
 * disconnecting the device client.
 */
package com.oblatix.sports.device.carvr;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceSession;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.BasePlayerActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.S5SettingActivity;
import com.oblatix.sports.device.data.CloseEvent;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.PreviewEvent;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.device.utils.PowerStateController;
import com.oblatix.sports.device.widget.CaptureFlowAnimationLayout;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.widget.CaptureModeLayout.ModeInfo;
import com.oblatix.sports.device.widget.CheckFirmWareUpgradeDialog;
import com.oblatix.sports.device.widget.QuickSettingDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.CameraFormateEvent;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.BaseDialog;
import com.oblatix.sports.widget.CircleImageView;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.FlipAnimation;
import com.oblatix.sports.widget.RoundProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements the animator, click, touch and mode-click callbacks itself, so bindViews registers
 * this one instance on every control, and onClick and onTouch tell the views apart by identity.
 */
public class CarVRCameraActivity extends BasePlayerActivity implements
        Animator.AnimatorListener, View.OnClickListener, View.OnTouchListener,
        CaptureModeLayout.ModeClickListener {

    /**
     * Setting keys and values read from the setting XML resource. It is static, so the first
     * instance whose onCreate runs fills it, and later instances share it for the life of the
     * process.
     */
    public static HashMap<String, String> settingValues = null;

    /**
     * Makes the connect analytics event in the 1024 branch fire only for the first connect reply
     * this instance handles.
     */
    private boolean firstConnect = true;
    private CircleImageView albumButton;
    private ImageView captureButton;
    private CircleImageView settingButton;
    private RoundProgressBar progressBar;
    private View controlBar;
    private CaptureModeLayout modePanel;
    private ImageView batteryIcon;
    private ImageView recordingIcon;
    public View recordingView;
    protected PowerStateController shutdownController;

    private TextView recordingTimeText;
    /**
     * Only 0 and 1 are stored. 1 makes showRecordingIndicator build the indicator and keeps the
     * message 2 timer reposting. 0 stops the loop at its next tick.
     */
    private volatile int recordingState = 0;// 1 recording,0 none
    /**
     * Wall-clock ms taken as the start of the current recording. The timer and the progress
     * animation both subtract it from the current time. A Recording status or a 515 reply moves it
     * back by the seconds the device reports.
     */
    private long recordStartTime = 0;
    /**
     * Reused Date that updateRecordTimer sets to a duration in ms and formats with timeFormat.
     * Because bindViews sets the zone to GMT+0, 45000 ms prints as 00:00:45.
     */
    private Date recordingTime;
    private SimpleDateFormat timeFormat;
    /**
     * Request id sent by sendCaptureCommand. selectVideoCommand sets it to 1078 only when the
     * selected mode is Video; otherwise it keeps its last value, which starts at 0.
     */
    private int captureCommand = 0;
    private int captureParam = 0;

    /**
     * Set true once in onDestroy and handed to shutdownController.setStopped.
     */
    protected volatile boolean destroyed4 = false;
    /**
     * Last non-empty preview status from onEventMainThread, stored untrimmed.
     */
    private String previewState = "";
    /**
     * Last battery string applied by updateBatteryIcon. It starts empty, so the first non-empty
     * reported value always differs from it and draws the icon.
     */
    private String batteryLevel = "";

    private ImageView closeButton;

    /**
     * Stays false until the first successful 1025 reply after a refresh. handleResponse calls
     * applyDeviceStatus only while it is false, and refreshThumbnail resets it, so each
     * device-ready cycle applies the device status once.
     */
    private boolean initialFlowDone = false;
    private LayoutInflater inflater;
    /**
     * Set when the 1073 request in handleControlClick succeeds. The next 1025 reply that arrives
     * with the quick setting dialog closed clears it and, if status is Idle, sends 1072 through
     * resumeRecording.
     */
    private boolean settingsReturned = false;

    private RelativeLayout rootView = null;
    private RelativeLayout topLayout;
    /**
     * Package-visible so ShutdownAnimationListener can show its message here. It also shows the
     * working and tip messages chosen by the preview handlers.
     */
    CaptureFlowAnimationLayout captureFlowLayout;
    private TextView paramText;

    private DialogHelper firmwareDialog;
    private ImageView moreSettingsButton;
    private RelativeLayout cameraParamsLayout;

    private ImageView modelImage;
    private ImageView nightModelImage;
    private ImageView distortionModelImage;
    private ImageView pModelImage;

    /**
     * Modes the device listed in its 1024 reply, in the order given. The mode panel, swipe
     * handling and capture button all index into this list, so while it is empty no mode can be
     * selected or captured.
     */
    private ArrayList<ModeInfo> modeList = new ArrayList<ModeInfo>();
    /**
     * Four fixed mode descriptors. parseOptions adds one to modeList for each matching name in the
     * device's options array, and each key is compared with the params flow value.
     */
    private ModeInfo videoMode = new ModeInfo("Video",
            R.drawable.btn_emergency_recording, "Video_Resolution",
            R.string.mode_record, R.string.video_resolution_ratio);

    private ModeInfo photoMode = new ModeInfo("Single", R.drawable.btn_cam,
            "Photo_Size", R.string.mode_one_shot, R.string.photo_resolution);

    private ModeInfo burstMode = new ModeInfo("Burst",
            R.drawable.btn_continuous_shooting, "Burst_Rate",
            R.string.mode_coninous_shot, R.string.burst_rate);

    private ModeInfo timelapseMode = new ModeInfo("Timelapse",
            R.drawable.btn_timelapse_photo, "Timelapse_Photo",
            R.string.mode_delay_shot, R.string.capture_delay_time);

    /**
     * Set after the first 1024 reply that yields modes and a current flow. Swipes on the mode
     * panel are ignored until then.
     */
    private boolean modeInfoLoaded = false;

    private DeviceSession cameraManager;
    /**
     * Battery drawables by level. updateBatteryIcon maps 25%, 50%, 75% and 100% to indices 1 to 4,
     * and uses index 0 for down and Nobat.
     */
    private static final int[] batteryIcons = {R.drawable.battery_00,
            R.drawable.battery_01, R.drawable.battery_02, R.drawable.battery_03,
            R.drawable.battery_04};

    /**
     * Horizontal drag distance in pixels, from 30 dp, that a touch must exceed before a swipe
     * switches modes.
     */
    private final int swipeThreshold = GalleryUtils.dpToPixel(30);
    private float touchDownX;
    private float touchMoveX;
    /**
     * Mode index at ACTION_DOWN, and the one chosen during this gesture. The swipe code switches
     * only while the two are equal, so one gesture moves at most one mode.
     */
    private int touchStartMode;
    private int touchCurrentMode;

    /**
     * Runs the recording countdown animation. bindViews registers this activity as its listener,
     * and hideRecordingIndicator cancels it.
     */
    private AnimatorSet animatorSet;

    /**
     * Second half of the two-stage icon flip. When the first flip from animateIconRotation ends,
     * it posts an IconFlipTask to the icon, so the image swap and the return flip run after the
     * finished animation's callback returns.
     */
    private final class IconFlipListener implements Animation.AnimationListener {
        private int iconRes;
        private final ImageView icon;

        private IconFlipListener(ImageView icon, int iconRes) {
            this.icon = icon;
            this.iconRes = iconRes;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            icon.post(new IconFlipTask(icon, iconRes));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Holds the icon and the drawable to show once the first flip has finished.
     */
    private final class IconFlipTask implements Runnable {
        private int iconRes;
        private ImageView icon;

        public IconFlipTask(ImageView icon, int iconRes) {
            this.icon = icon;
            this.iconRes = iconRes;
        }

        /**
         * Swaps in the new image while the icon is edge-on at 90 degrees, then rotates it back to
         * 0 over 300 ms with deceleration. fillAfter keeps the final angle after the animation
         * ends.
         */
        @Override
        public void run() {
            final float centerX = icon.getWidth() / 2.0f;
            final float centerY = icon.getHeight() / 2.0f;
            icon.setImageResource(iconRes);
            FlipAnimation flipper = new FlipAnimation(90, 0, centerX, centerY,
                    310.0f, false);
            flipper.setDuration(300);
            flipper.setFillAfter(true);
            flipper.setInterpolator(new DecelerateInterpolator());
            icon.startAnimation(flipper);
        }
    }

    /**
     * Acts on the what codes this class posts to handler. 2 advances the recording timer while
     * recordingState is 1, 7 enables the controls and 8 disables them.
     */
    @Override
    public void dispatchMessage(Message message) {
        switch (message.what) {
            case 2:
                if (recordingState == 1) {
                    updateRecordTimer();
                }
                break;
            case 7:
                setControlsEnabled(true);
                break;
            case 8:
                setControlsEnabled(false);
                break;
            default:
                break;

        }
    }

    /**
     * Shows elapsed recording time, or remaining time when params holds a positive RecordLength,
     * and reposts itself every 500 ms until recordingState is 0. Example: RecordLength 60 with
     * 15000 ms since recordStartTime gives 60000 - 15000 = 45000 ms, shown as 00:00:45. Past the
     * limit the value clamps to 0.
     */
    private void updateRecordTimer() {
        // update timer
        long recordingTimeMills = System.currentTimeMillis()
                - recordStartTime;
        // Keeps the display at zero if recordStartTime lies ahead of the current clock.
        if (recordingTimeMills < 0) {
            recordingTimeMills = 0;
        }

        // show count down time
        if (params.containsKey("RecordLength")) {
            String recordLength = params
                    .get("RecordLength");
            // A RecordLength that is not an integer is caught below, and the elapsed time is shown
            // instead.
            try {
                int limitTime = Integer.parseInt(recordLength);
                if (limitTime > 0) {
                    recordingTimeMills = limitTime * 1000 - recordingTimeMills;
                    if (recordingTimeMills < 0) {
                        recordingTimeMills = 0;
                    }
                    if (recordingTimeMills > limitTime * 1000) {
                        recordingTimeMills = (limitTime * 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        recordingTime.setTime(recordingTimeMills);
        String time = timeFormat.format(recordingTime);
        recordingTimeText.setText(time);

        // Toggles the recording icon on ticks whose whole-second count is even; ticks come every
        // 500 ms.
        long seconds = recordingTimeMills / 1000;
        if (seconds % 2 == 0) {
            if (recordingIcon.getVisibility() == View.VISIBLE) {
                recordingIcon.setVisibility(View.INVISIBLE);
            } else {
                recordingIcon.setVisibility(View.VISIBLE);
            }
        }

        // Ends the loop once recording stops; hideRecordingIndicator also removes any 2 message
        // still pending.
        if (recordingState != 0) {
            handler.sendEmptyMessageDelayed(2, 500);
        }
    }

    /**
     * Enters the recording UI when the device reports an emergency recording start. recordingState
     * must be 1 before showRecordingIndicator runs, because that method builds nothing otherwise.
     * The Emergency Record flag set here later lets onRecordComplete reset the UI.
     */
    private void startEmergencyRecord() {
        recordingState = 1;
        params.put("Emergency Record", "Yes");
        recordStartTime = System.currentTimeMillis();
        this.setControlsEnabled(false);
        captureButton.setEnabled(false);
        showRecordingIndicator();
    }

    /**
     * Needs a non-empty modeList, because the selected index is looked up directly. For selections
     * other than Video, captureCommand is left as it was.
     */
    private void selectVideoCommand() {
        int sel = modePanel.getSelected();
        if ("Video".equals(modeList.get(sel).key)) {
            captureCommand = 1078;
            captureParam = 0;
        }
    }

    /**
     * Sends captureCommand unless a recording is already shown. The capture button is disabled and
     * message 8 posted first, so a second tap cannot send it again. The reply goes to
     * handleResponse under captureCommand, where a non-zero rval posts 7 and re-enables the
     * controls.
     */
    private void sendCaptureCommand() {
        if (recordingState != 1) {
            // 开始录像
            captureButton.setEnabled(false);
            handler.sendEmptyMessage(8);
            MobclickAgent.onEvent(this, "ST_record");
            new DeviceRequestTask(this, new DeviceRequest(captureCommand, null,
                    null), false, null, new ResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(captureCommand, response);
                }

            }).start();
        }
    }

    /**
     * Sends 1072 and ignores the reply. handleResponse calls it after a screen opened by
     * handleControlClick has returned and the device reports Idle.
     */
    private void resumeRecording() {
        new DeviceRequestTask(this, new DeviceRequest(
                1072, null, null), true, null,
                new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                }).start();
    }

    /**
     * Requests 1025 alone, so handleResponse rebuilds params and the parameter line. Used after SD
     * card insertion and after shutter or setup change notifications.
     */
    private void requestSettingsRefresh() {
        new DeviceRequestTask(this, new DeviceRequest(
                1025, null, null), false, null,
                new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(1025, response);
                    }
                }).start();
    }

    /**
     * Sends 1026 and 1025 in one task. Whatever reply the listener receives is handled as 1025, so
     * params is rebuilt from it. Called after a usable 1024 reply, on refresh and when the quick
     * setting dialog closes.
     */
    private void requestModeAndStatus() {
        ArrayList<DeviceRequest> requests = new ArrayList<DeviceRequest>();
        requests.add(new DeviceRequest(1026, null, null));
        requests.add(new DeviceRequest(1025, null,
                null));
        new DeviceRequestTask(this, requests, false, null, new ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(1025, response);
            }
        }).start();
    }

    /**
     * Sends 1024. Its reply fills modeList and, when the device also names a current flow, starts
     * the status request.
     */
    private void requestConnectInfo() {
        new DeviceRequestTask(this, new DeviceRequest(1024,
                null, null), false, null, new ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(1024, response);
            }

        }).start();
    }

    /**
     * Applies the status from the latest 1025 reply, once per refresh. Idle selects the mode that
     * matches flow and enables the controls. busy re-syncs the mode through switchModeFromStatus.
     * Recording in the Video flow with Emergency Record Yes rebuilds the recording indicator. Any
     * other status only hides the indicator before captureCommand is updated.
     */
    private void applyDeviceStatus() {
        String status = params.get("status");

        hideRecordingIndicator();
        if ("Idle".equals(status)) {
            hideRecordingIndicator();

            int index = findModeIndex(params.get("flow"));

            modePanel.setSelected(index);
            captureButton.setEnabled(true);
            setControlsEnabled(true);
            selectCurrentMode();

        } else if ("busy".equals(status)) {
            String workingFlow = params.get("flow");
            switchModeFromStatus(workingFlow);

        } else if ("Recording".equals(status)) {
            if ("Video".equals(params.get("flow"))
                    && "Yes".equalsIgnoreCase(params.get("Emergency Record"))) {
                final int index = findModeIndex("Video");

                modePanel.setSelected(index);
                recordingState = 1;
                captureButton.setEnabled(false);
                setControlsEnabled(false);
                try {
                    // Backdates the start by the device's Recording Time in seconds, so the timer
                    // continues from where the device is. A value of 12 gives now minus 12000 ms,
                    // and the elapsed display reads 00:00:12.
                    recordStartTime = System.currentTimeMillis()
                            - Long.parseLong(params.get("Recording Time"))
                            * 1000;
                } catch (NumberFormatException e) {
                    // missing or not a number: the timer starts now
                    recordStartTime = System.currentTimeMillis();
                }
                showRecordingIndicator();

            } else {
                recordingState = 0;
                setControlsEnabled(true);
            }
        }

        selectVideoCommand();
    }

    /**
     * Hides the four indicator icons and clears the parameter line; used when the device is in
     * Playback or Setup.
     */
    private void hideModeIcons() {
        modelImage.setVisibility(View.GONE);
        nightModelImage.setVisibility(View.GONE);
        distortionModelImage.setVisibility(View.GONE);
        pModelImage.setVisibility(View.GONE);
        paramText.setText("");
    }

    /**
     * Builds a new separator for each call, because one span object can cover only one range in a
     * SpannableStringBuilder, so reusing it would colour only the last copy.
     */
    private SpannableString createSeparatorText() {
        SpannableString separator = new SpannableString(" | ");
        separator.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.s5cameraactivity_param_seperator)), 0,
                separator.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return separator;
    }

    /**
     * Rebuilds the one-line parameter summary and the indicator icons from params. For a Video
     * flow with Resolution "2.7K SuperView", Frame Rate "30" and Field Of View "wide", the text
     * becomes "2.7K S | 30 | W°". Other flows build no text, and the previous text then stays.
     */
    private void updateParamText() {
        final String flow = params.get("flow");

        modelImage.setVisibility(View.GONE);
        nightModelImage.setVisibility(View.GONE);
        distortionModelImage.setVisibility(View.GONE);
        pModelImage.setVisibility(View.GONE);
        SpannableStringBuilder str = new SpannableStringBuilder("");

        // 视频分辨率
        if ("Video".equals(flow)) {
            String resolution = params.get("Resolution");
            if (!TextUtils.isEmpty(resolution)) {
                str.append(resolution.replace("SuperView", "S"));
            }
        }

        // 视频相关信息
        if ("Video".equals(flow)) {
            String recordMode = params.get("Record Mode");
            // Only the first letter of Field Of View is shown, upper-cased. An empty value puts
            // nothing before the degree sign.
            String fieldOfView = TextUtils.isEmpty(params.get("Field Of View")) ? ""
                    : params.get("Field Of View").toUpperCase().substring(0, 1);
            str.append(createSeparatorText()).append(params.get("Frame Rate"))
                    .append(createSeparatorText()).append(fieldOfView)
                    .append("°");

            // The record mode segment is the text between the last slash and the final character.
            // For example "Loop/30S" gives "30", appended as " | 30 SEC".
            if (recordMode != null && recordMode.contains("/")) {
                modelImage.setVisibility(View.VISIBLE);
                modelImage.setImageResource(R.drawable.video_shooting);

                int start = recordMode.lastIndexOf("/") + 1;
                int end = recordMode.length() - 1;
                str.append(createSeparatorText())
                        .append(recordMode.substring(start, end)).append(" SEC");
            }
        }

        // 电量
        updateBatteryIcon(params.get("battery"));

        // Each indicator depends only on its own key. A key missing from params leaves that icon
        // hidden by the reset at the top.
        if (params.containsKey("Shutter")) {
            final String value = params.get("Shutter");
            nightModelImage.setVisibility("Auto".equals(value) ? View.GONE
                    : View.VISIBLE);
        }

        // 矫正
        if (params.containsKey("Dewarping")) {
            final String value = params.get("Dewarping");
            distortionModelImage.setVisibility("Off".equals(value) ? View.GONE
                    : View.VISIBLE);
        }

        // 录像数值设置
        if (params.containsKey("Protune")) {
            final String value = params.get("Protune");
            pModelImage.setVisibility("On".equals(value) ? View.VISIBLE
                    : View.GONE);
        }

        //p模式开关
        if(params.containsKey("Professional")){
            // Professional is checked after Protune and sets the same pModelImage, so when both
            // keys are present Professional decides its visibility.
            final String value = params.get("Professional");
            pModelImage.setVisibility("On".equals(value) ? View.VISIBLE
                    : View.GONE);
        }

        if (params.containsKey("battery")) {
            updateBatteryIcon(params.get("battery"));
        }

        // An empty builder leaves the old text in place instead of blanking it.
        if (!TextUtils.isEmpty(str) && str.length() > 0) {
            paramText.setText(str);
        }

        // A status with Usb_Pc Yes shows the USB PC overlay, just as the Notify_Usb_Pc
        // notification does.
        if ("Yes".equals(params.get("Usb_Pc")) && shutdownController != null) {
            shutdownController.showUsbPcMode();
        }
    }

    /**
     * Selects the panel entry for the current flow, flips the capture button to that mode's icon,
     * then refreshes captureCommand. An unknown or missing flow selects index 0.
     */
    private void selectCurrentMode() {
        if (modeList.isEmpty()) {
            return; // the connect reply has not filled the modes yet
        }
        int index = findModeIndex(params.get("flow"));
        modePanel.setSelected(index);
        int sel = modePanel.getSelected();
        setCaptureIcon(modeList.get(sel).iconResId, true);
        selectVideoCommand();
    }

    /**
     * Parses the setting XML once. For each start tag other than the root resources element, the
     * attributes at positions 1 and 2 become key and value, and tags missing either are skipped. A
     * parse error ends the loop and keeps whatever entries were read.
     */
    private void loadSettingsXml() {
        if (settingValues == null) {
            settingValues = new HashMap<String, String>();
            try {
                XmlResourceParser xrp = getResources().getXml(R.xml.setting_s5);
                int eventType = xrp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG
                            && !"resources".equals(xrp.getName())) {
                        String key = xrp.getAttributeValue(1);
                        String value = xrp.getAttributeValue(2);
                        if (key != null && value != null) {
                            settingValues.put(key, value);
                        }
                    }
                    // Advances one parser event at a time; END_DOCUMENT ends the loop.
                    xrp.next();
                    eventType = xrp.getEventType();
                }
                xrp.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drawable id last requested for the capture button, 0 at start. It lets setCaptureIcon skip
     * repeated requests for the same icon.
     */
    private int currentIconRes = 0;

    /**
     * Changes the capture button icon only when the id differs from currentIconRes. With
     * animation, the image swap happens mid-flip through IconFlipListener, about 300 ms later.
     * currentIconRes updates at once, so a second call with the same id during the flip does
     * nothing.
     */
    private void setCaptureIcon(int iconRes, boolean animation) {
        if (currentIconRes != iconRes) {
            if (animation) {
                animateIconRotation(captureButton, iconRes, 0f, 90f);
            } else {
                captureButton.setImageResource(iconRes);
            }
            currentIconRes = iconRes;
        }
    }

    /**
     * Flips the album button to a new thumbnail in two 300 ms halves. The first half turns 0 to 90
     * degrees with acceleration. The second half is posted after the first ends: it sets the
     * bitmap, re-reads the button size, and turns 90 back to 0 with deceleration.
     */
    private void animateAlbumFlip(final Bitmap icon) {
        final float centerX = albumButton.getWidth() / 2.0f;
        final float centerY = albumButton.getHeight() / 2.0f;
        FlipAnimation flipper = new FlipAnimation(0, 90, centerX, centerY,
                310.0f, true);
        flipper.setDuration(300);
        flipper.setFillAfter(false);
        flipper.setInterpolator(new AccelerateInterpolator());
        flipper.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                albumButton.post(new Runnable() {

                    @Override
                    public void run() {
                        final float centerX = albumButton.getWidth() / 2.0f;
                        final float centerY = albumButton.getHeight() / 2.0f;
                        albumButton.setImageBitmap(icon);
                        FlipAnimation flipper = new FlipAnimation(90, 0,
                                centerX, centerY, 310.0f, false);
                        flipper.setDuration(300);
                        flipper.setFillAfter(true);
                        flipper.setInterpolator(new DecelerateInterpolator());
                        albumButton.startAnimation(flipper);
                    }
                });

            }

        });
        albumButton.startAnimation(flipper);
    }

    /**
     * First half of an icon flip. It rotates the icon from fromDegree to toDegree around its
     * centre over 300 ms, and IconFlipListener takes over at the end to show iconRes.
     * setCaptureIcon passes 0 to 90, so the image is swapped while the icon is edge-on.
     */
    private void animateIconRotation(ImageView icon, int iconRes,
            float fromDegree, float toDegree) {
        final float centerX = icon.getWidth() / 2.0f;
        final float centerY = icon.getHeight() / 2.0f;
        FlipAnimation flipper = new FlipAnimation(fromDegree, toDegree,
                centerX, centerY, 310.0f, true);
        flipper.setDuration(300);
        flipper.setFillAfter(true);
        flipper.setInterpolator(new AccelerateInterpolator());
        flipper.setAnimationListener(new IconFlipListener(icon, iconRes));
        icon.startAnimation(flipper);
    }

    /**
     * Picks the working animation or tip shown when preview reports nosupport; tell is the event's
     * message id. Specific texts are shown for 1104, 1120 and 1088, for a 1026 reply naming
     * Playback or Setup, and for tell 7 notifications of timelapse, burst, mode switch or a night
     * single start. Anything else, including a 1120 whose Timelapse Mode is neither Video nor
     * Photo, falls through to the no-preview message.
     */
    private void showCaptureTip(final JSONObject response, final int tell) {

        if (tell == 1104) {
            captureFlowLayout.showWorking(R.drawable.capture_waiting2,
                    R.string.burst_working);
            return;

        } else if (tell == 1120) {
            if ("Video".equals(params.get("Timelapse Mode"))) {
                captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                        R.string.timelapse_video_working);
                return;
            } else if ("Photo".equals(params.get("Timelapse Mode"))) {
                captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                        R.string.timelapse_photo_working);
                return;
            }
        } else if (tell == 1088) {
            captureFlowLayout.showWorking(R.drawable.night_photo_anim,
                    R.string.camera_capturing);
            return;
        } else if (tell == 1026) {
            if (response.optString("flow").equals("Playback")) {
                captureFlowLayout
                        .showMessage(R.string.camera_playback_mode_tip);
                return;
            } else if (response.optString("flow").equals("Setup")) {
                captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
                return;
            }
        } else if (tell == 7) {
            String msgType = response.optString("type");
            if (!TextUtils.isEmpty(msgType)) {
                if (msgType.equals("Notify_Timelapse_Start")) {
                    if ("Video".equals(response.optString("param"))) {
                        captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                                R.string.timelapse_video_working);
                        return;
                    } else if ("Photo".equals(response.optString("param"))) {
                        captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                                R.string.timelapse_photo_working);
                        return;
                    }
                } else if (msgType.equals("Notify_Burst_Start")) {
                    captureFlowLayout.showWorking(R.drawable.capture_waiting2,
                            R.string.burst_working);
                    return;
                } else if (msgType.equals("Notify_Switch_Mode")) {
                    if (response.optString("param").equals("Playback")) {
                        captureFlowLayout
                                .showMessage(R.string.camera_playback_mode_tip);
                        return;
                    } else if (response.optString("param").equals("Setup")) {
                        captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
                        return;
                    }
                } else if (msgType.equals("Notify_Single_Start")
                        && response.optString("param").equals("night")) {
                    captureFlowLayout.showWorking(R.drawable.night_photo_anim,
                            R.string.camera_capturing);
                    return;
                }
            }
        }
        captureFlowLayout.showMessage(R.string.camera_nosupport_preview);
    }

    /**
     * Asks 1539 for device firmware data and hands the reply JSON to FirmwareUpgradeManager. When
     * the manager reports firmware ready, upgradeStatus is set to 7 and the upgrade dialog is
     * shown. A null reply does nothing.
     */
    private void requestFirmwareInfo() {
        new DeviceRequestTask(this, new DeviceRequest(
                1539, null, null, null),
                new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != response) {
                            FirmwareUpgradeManager.getInstance()
                                    .parseDeviceVersionJson(
                                            response.toString());
                            if (FirmwareUpgradeManager.getInstance()
                                    .isFirmwareReady()) {
                                FirmwareUpgradeManager.upgradeStatus = 7;
                                showFirmwareUpgradeDialog();
                            }
                        }
                    }

                }).start();
    }

    /**
     * Returns true only for a non-empty SD state that allows the action. An empty or missing state
     * blocks with no message. error and no block with a toast. full blocks every view except the
     * album button. Any other value passes, including the one onSdcardParam stores on insert.
     */
    private boolean checkSdCard(View v) {
        String sdState = params.get("sd card");
        boolean flag = true;

        if (TextUtils.isEmpty(sdState)) {
            flag = false;
        } else if (sdState.equals("error")) {
            flag = false;
            this.showToast(R.string.camera_sdcard_error);
        } else if (sdState.equals("no")) {
            flag = false;
            this.showToast(R.string.camera_sdcard_remove_tip);
        } else if (v != albumButton && sdState.equals("full")) {
            flag = false;
            this.showToast(R.string.camera_sdcard_full);
        }

        return flag;
    }

    /**
     * Stops the preview and sends 1073 first. The target screen or dialog opens only when the
     * reply's rval is 0. settingsReturned then makes the next status reply call
     * resumeRecording if the device is Idle.
     */
    private void handleControlClick(final View v) {
        // Preview stops before 1073 is sent. A failed reply leaves it stopped and opens nothing.
        stopPlay();
        new DeviceRequestTask(this, new DeviceRequest(1073,
                null, null), true, null, new ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    int rval = response.optInt("rval");
                    if (rval == 0) {
                        settingsReturned = true;
                        if (v == settingButton) {
                            MobclickAgent.onEvent(
                                    CarVRCameraActivity.this,
                                    HiKActionEvent.SETTING);
                            Intent intent = new Intent(
                                    CarVRCameraActivity.this,
                                    S5SettingActivity.class);
                            startActivity(intent);
                        } else if (v == albumButton) {
                            Intent intent = new Intent(
                                    CarVRCameraActivity.this,
                                    S1CCameraAlbum.class);
                            intent.putExtra("album-online", true);
                            startActivity(intent);
                        } else if (v == cameraParamsLayout
                                || v == moreSettingsButton) {
                            MobclickAgent.onEvent(
                                    CarVRCameraActivity.this,
                                    HiKActionEvent.MORE_SETTING);
                            Log.d("CarVRCameraActivity",
                                    "v = more settings  capture mode = "
                                            + (params.get("flow")));
                            // The quick setting dialog is kept in moreSettingsDialog.
                            // isFirmwareDialogShowing checks that field to hold back
                            // resumeRecording while the dialog is open.
                            moreSettingsDialog = QuickSettingDialog
                                    .create(CarVRCameraActivity.this,
                                            params.get("flow"));
                            moreSettingsDialog
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(
                                                DialogInterface dialog) {
                                            // Closing the dialog requests 1026/1025, and that 1025
                                            // reply is where the pending settingsReturned is acted
                                            // on now that the dialog is gone.
                                            requestModeAndStatus();
                                        }
                                    });
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Quick setting dialog opened by handleControlClick; null until it is first opened.
     */
    private BaseDialog moreSettingsDialog;

    /**
     * Redraws the battery icon only when the reported string changes, so repeated values from
     * status replies and notifications do not restart animations or reopen dialogs. 0% or 0 starts
     * the low-battery animation and shows a dialog. down shows a dialog whose button returns to
     * MainActivity. charge starts the charging animation. 25% to 100% and Nobat map into
     * batteryIcons. In each dialog, only the button with id 1 acts.
     */
    private void updateBatteryIcon(String batteryState) {
        if (!batteryLevel.equals(batteryState)) {
            batteryLevel = batteryState;

            // Clears any running low or charging animation and the old image before the new
            // drawable is chosen. An unrecognised non-empty value therefore leaves the icon blank.
            if (!TextUtils.isEmpty(batteryState)) {
                batteryIcon.clearAnimation();
                batteryIcon.setImageBitmap(null);
            }

            if (batteryLevel.equals("0%") || batteryLevel.equals("0")) {
                batteryIcon
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.battery_low));
                ((AnimationDrawable) batteryIcon.getDrawable()).start();
                DialogHelper.showDialog(
                        this,
                        getResources().getString(R.string.camera_battery_low),
                        getHostActivity().getResources().getString(
                                R.string.ok), null, false, false, null,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                switch (view.getId()) {
                                    case 1:
                                        DialogHelper
                                                .dismissDialog(CarVRCameraActivity.this);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            } else if (batteryLevel.equals("25%")) {
                batteryIcon.setImageResource(batteryIcons[1]);
            } else if (batteryLevel.equals("50%")) {
                batteryIcon.setImageResource(batteryIcons[2]);
            } else if (batteryLevel.equals("75%")) {
                batteryIcon.setImageResource(batteryIcons[3]);
            } else if (batteryLevel.equals("100%")) {
                batteryIcon.setImageResource(batteryIcons[4]);
            } else if (batteryLevel.equals("down")) {
                batteryIcon.setImageResource(batteryIcons[0]);
                DialogHelper.showDialog(getHostActivity(), getHostActivity()
                                .getResources().getString(R.string.camera_battery_low_down),
                        getHostActivity().getResources().getString(R.string.ok),
                        null, false, false, null, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                    case 1:
                                        DialogHelper.dismissDialog(getHostActivity());
                                        // CLEAR_TOP returns to an existing MainActivity instance
                                        // in the task and finishes the activities above it, this
                                        // one included.
                                        Intent i = new Intent(getHostActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        getHostActivity().startActivity(i);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            } else if (batteryLevel.equals("charge")) {
                batteryIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.battery_change));
                AnimationDrawable who = (AnimationDrawable) batteryIcon
                        .getDrawable();
                who.start();
            } else if (batteryLevel.equals("Nobat")) {
                batteryIcon.setImageResource(batteryIcons[0]);
            }
        }
    }

    /**
     * Makes the same choice of working animation or tip as showCaptureTip, for a preview state of
     * hide. The fallback is the camera-busy message instead of the no-preview one.
     */
    private void showBusyTip(final JSONObject response, final int tell) {
        if (tell == 1104) {
            captureFlowLayout.showWorking(R.drawable.capture_waiting2,
                    R.string.burst_working);
            return;
        } else if (tell == 1120) {
            if ("Video".equals(params.get("Timelapse Mode"))) {
                captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                        R.string.timelapse_video_working);
                return;
            } else if ("Photo".equals(params.get("Timelapse Mode"))) {
                captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                        R.string.timelapse_photo_working);
                return;
            }
        } else if (tell == 1088) {
            captureFlowLayout.showWorking(R.drawable.night_photo_anim,
                    R.string.camera_capturing);
            return;
        } else if (tell == 1026) {
            if (response.optString("flow").equals("Playback")) {
                captureFlowLayout
                        .showMessage(R.string.camera_playback_mode_tip);
                return;
            } else if (response.optString("flow").equals("Setup")) {
                captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
                return;
            }
        } else if (tell == 7) {
            String msgType = response.optString("type");
            if (!TextUtils.isEmpty(msgType)) {
                if (msgType.equals("Notify_Timelapse_Start")) {
                    if ("Video".equals(response.optString("param"))) {
                        captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                                R.string.timelapse_video_working);
                        return;
                    } else if ("Photo".equals(response.optString("param"))) {
                        captureFlowLayout.showWorking(R.drawable.capture_waiting1,
                                R.string.timelapse_photo_working);
                        return;
                    }
                } else if (msgType.equals("Notify_Burst_Start")) {
                    captureFlowLayout.showWorking(R.drawable.capture_waiting2,
                            R.string.burst_working);
                    return;
                } else if (msgType.equals("Notify_Switch_Mode")) {
                    if (response.optString("param").equals("Playback")) {
                        captureFlowLayout
                                .showMessage(R.string.camera_playback_mode_tip);
                        return;
                    } else if (response.optString("param").equals("Setup")) {
                        captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
                        return;
                    }
                } else if (msgType.equals("Notify_Single_Start")
                        && response.optString("param").equals("night")) {
                    captureFlowLayout.showWorking(R.drawable.night_photo_anim,
                            R.string.camera_capturing);
                    return;
                }
            }
        }
        captureFlowLayout.showMessage(R.string.camera_busy);
    }

    /**
     * Shows or hides the control set. Enabling removes any view tagged first_timelapse_layout_tag
     * from rootView and re-attaches the parameter layout's click listener. Disabling hides the
     * parameter layout and the album and setting buttons, and in the Playback or Setup flow it
     * also disables the capture button. Both paths leave the mode panel invisible. Disabling
     * expects params to hold flow.
     */
    private void setControlsEnabled(boolean enable) {
        Logger.debug("CarVRCameraActivity", "setcontrolButtonsEnable =" + enable);
        if (enable) {

            if (rootView.findViewWithTag("first_timelapse_layout_tag") != null) {
                rootView.removeView(rootView
                        .findViewWithTag("first_timelapse_layout_tag"));
            }
            captureButton.setEnabled(true);
            albumButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
            modePanel.setVisibility(View.INVISIBLE);
            cameraParamsLayout.setVisibility(View.VISIBLE);
            cameraParamsLayout.setOnClickListener(this);
            albumButton.setEnabled(true);
            settingButton.setEnabled(true);
            modePanel.setEnabled(true);

        } else {
            moreSettingsButton.setEnabled(false);
            cameraParamsLayout.setVisibility(View.INVISIBLE);
            String flow = params.get("flow");

            if (flow.equals("Playback") || flow.equals("Setup")) {
                albumButton.clearAnimation();
                captureButton.setEnabled(false);
                albumButton.setVisibility(View.INVISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
                modePanel.setVisibility(View.INVISIBLE);
            } else {
                albumButton.clearAnimation();
                albumButton.setVisibility(View.INVISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
                modePanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Capture button action. Only the Video mode sends a capture command, and only when no
     * recording is shown; taps in other modes send nothing.
     */
    private void captureIfVideo(String mode) {
        if ("Video".equals(mode)) {
            if (recordingState != 1) {
                sendCaptureCommand();
            }
        }

        if (0 != 0) {
            new DeviceRequestTask(this, (DeviceRequest) null, false, null,
                    new ResponseListener() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                handleResponse(response.optInt("msg_id"),
                                        response);
                            }
                        }

                    }).start();
        }
    }

    /**
     * Searches modeList in order for the entry whose key equals flow. Returns 0 when none matches,
     * a null flow included, so an unknown flow selects the first mode. Example: with keys Video,
     * Single and Burst, flow Burst gives 2.
     */
    private int findModeIndex(String flow) {
        int index = 0;
        for (int j = 0; j < modeList.size(); j++) {
            if (modeList.get(j).key.equals(flow)) {
                index = j;
                break;
            }
        }
        return index;
    }

    /**
     * Asks the device to change to mode, unless the panel is still scrolling. Playback and Setup
     * are not sent to the device; they hide the indicators and disable the controls. For other
     * modes, 1040 is sent only when the mode differs from the params flow, and 1025 always follows
     * to refresh params.
     */
    private void switchMode(final String mode) {
        if (modePanel.isScrolling() == false) {
            if (mode.equals("Playback")) {
                hideModeIcons();
                handler.sendEmptyMessage(8);
            } else if (mode.equals("Setup")) {
                hideModeIcons();
                handler.sendEmptyMessage(8);
            } else {
                captureFlowLayout.hide();
                ArrayList<DeviceRequest> requests = new ArrayList<DeviceRequest>();

                if (!params.get("flow").equals(mode)) {
                    requests.add(new DeviceRequest(
                            1040, mode));
                } else {
                    selectCurrentMode();
                }

                requests.add(new DeviceRequest(1025,
                        null));

                new DeviceRequestTask(this, requests, new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    // Runs for each request. A null 1040 reply returns true with no UI change. A
                    // non-null 1040 reply stores mode as flow before handleResponse, so
                    // selectCurrentMode in the 1040 case picks the new mode. Every other reply,
                    // 1025 included, goes to handleResponse and then to the base onResult.
                    @Override
                    public boolean onResult(int msgId, JSONObject response) {

                        boolean result = false;
                        if (response == null
                                && 1040 == msgId) {
                            result = true;
                        } else {
                            if (response != null
                                    && 1040 == msgId) {

                                params.put("flow", mode);
                            }
                            handleResponse(msgId, response);
                            result = super.onResult(msgId, response);
                        }

                        return result;
                    }

                }).start();
            }
        }
    }

    /**
     * Looks for an item with Driving Mode No in the reply's param array. On the first match it
     * records that value, which keeps onDestroy from disconnecting. It then opens S5CameraActivity
     * without a transition, finishes, and returns true so the 1025 handler skips its UI updates.
     * Otherwise it returns false.
     */
    private boolean handleDrivingModeExit(JSONObject response) {
        boolean powerOff = false;
        JSONArray jsonParam = response.optJSONArray("param");
        if (jsonParam != null) {
            for (int i = 0; i < jsonParam.length(); i++) {
                JSONObject obj = jsonParam.optJSONObject(i);
                if (obj != null
                        && "No".equalsIgnoreCase(obj
                        .optString("Driving Mode"))) {
                    params.put("Driving Mode", "No");
                    Intent intent = new Intent(CarVRCameraActivity.this,
                            S5CameraActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                    return true;
                }
            }
        }

        return powerOff;
    }

    /**
     * Matches the UI to a flow the device reported. Playback and Setup hide the indicators and
     * disable the controls, and Live is applied locally. Other flows enable the controls, send
     * 1040 only when the params flow differs, then send 1025. onNotifyReceived and
     * applyDeviceStatus pass a flow that already equals the stored one, so from those callers only
     * 1025 is sent.
     */
    private void switchModeFromStatus(String flow) {
        if (flow.equals("Playback")) {
            hideModeIcons();
            handler.sendEmptyMessage(8);
        } else if (flow.equals("Setup")) {
            hideModeIcons();
            handler.sendEmptyMessage(8);
        } else if ("Live".equals(flow)) {
            captureFlowLayout.hide();
            handler.sendEmptyMessage(7);
            params.put("flow", "Live");
            selectCurrentMode();

        } else {
            captureFlowLayout.hide();
            handler.sendEmptyMessage(7);
            ArrayList<DeviceRequest> requests = new ArrayList<DeviceRequest>();
            final String mode = flow;

            if (!params.get("flow").equals(mode)) {
                requests.add(new DeviceRequest(
                        1040, mode));
            } else {
                selectCurrentMode();
            }

            requests.add(new DeviceRequest(1025, null));

            new DeviceRequestTask(this, requests, new ResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                }

                // Handles replies the same way as switchMode: a non-null 1040 reply stores mode as
                // flow before it reaches handleResponse.
                @Override
                public boolean onResult(int msgId, JSONObject response) {

                    boolean result = false;
                    if (response == null
                            && 1040 == msgId) {
                        result = true;
                    } else {
                        if (response != null
                                && 1040 == msgId) {

                            params.put("flow", mode);
                        }
                        handleResponse(msgId, response);
                        result = super.onResult(msgId, response);
                    }

                    return result;
                }

            }).start();
        }
    }

    /**
     * Re-bases recordStartTime on the seconds in a 515 reply's param. If param is missing or not a
     * number, seconds stays 0 and the timer restarts from now. Example: param 30 sets the start to
     * now minus 30000 ms.
     */
    private void updateRecordingTime(JSONObject response) {
        long seconds = 0;
        try {
            seconds = response.getLong("param");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordStartTime = System.currentTimeMillis() - 1000 * seconds;

        Logger.debug("CarVRCameraActivity", "recording time = " + seconds
                + ",mStartRecordintTime = " + recordStartTime);
    }

    /**
     * Loads the video thumbnail for path on a new thread, then on the UI thread scales it to the
     * album button's current size and flips it in. Nothing is updated for an empty path, a null
     * bitmap, or an Emergency Record flag of Yes at that moment.
     */
    private void loadAlbumThumbnail(final String path) {
        if (!TextUtils.isEmpty(path)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            final Bitmap bmp = FileRepository.getInstance()
                                    .getVideoThumbnail(path);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (bmp != null) {
                                        final int width = albumButton
                                                .getWidth();
                                        final int height = albumButton
                                                .getHeight();

                                        Bitmap scaledIcon = Bitmap
                                                .createScaledBitmap(bmp,
                                                        width, height, false);
                                        if (!params.containsKey("Emergency Record")
                                                || !"Yes"
                                                .equalsIgnoreCase(params
                                                        .get("Emergency Record"))) {
                                            animateAlbumFlip(scaledIcon);
                                        }
                                    }
                                }
                            });
                        }

                    }).start();
                }
            });
        }
    }

    /**
     * Ends the emergency recording UI when the device reports completion; completions without the
     * flag set are ignored. The flag is reset to No before loadAlbumThumbnail runs, so its check
     * lets the new thumbnail flip in. The reply's param is passed on as the thumbnail path.
     */
    private void onRecordComplete(JSONObject response) {

        if (params.containsKey("Emergency Record")
                && "Yes".equalsIgnoreCase(params.get("Emergency Record"))) {
            recordingState = 0;
            params.put("Emergency Record", "No");

            hideRecordingIndicator();

            // 恢复按钮状态
            setControlsEnabled(true);
            captureButton.setEnabled(true);

            String path = response.optString("param");

            loadAlbumThumbnail(path);
        }
    }

    /**
     * Appends a ModeInfo for each recognised mode name in the reply's options array, in array
     * order. Unknown names are skipped, and the list is not cleared first.
     */
    private void parseOptions(JSONObject response) {
        JSONArray jsonOptions = response.optJSONArray("options");
        if (jsonOptions != null && jsonOptions.length() > 0) {
            for (int i = 0; i < jsonOptions.length(); i++) {
                String s = jsonOptions.optString(i);
                if (!TextUtils.isEmpty(s)) {
                    if (s.equals("Video")) {
                        modeList.add(videoMode);
                    }

                    if (s.equals("Single")) {
                        modeList.add(photoMode);
                    }

                    if (s.equals("Burst")) {
                        modeList.add(burstMode);
                    }

                    if (s.equals("Timelapse")) {
                        modeList.add(timelapseMode);
                    }
                }
            }
        }
    }

    /**
     * Builds a new state map. It takes flow, status, sd card and battery from the top level, with
     * missing ones as empty strings. It also takes the first key of each object in param, with key
     * and value trimmed. Example: param [{"Resolution": " 1080P "}] adds Resolution = 1080P. A
     * later object overwrites an earlier one that has the same key.
     */
    private HashMap<String, String> parseStatusMap(JSONObject response) {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("flow", response.optString("flow"));
        ret.put("status", response.optString("status"));
        ret.put("sd card", response.optString("sd card"));
        ret.put("battery", response.optString("battery"));

        // This local array shadows the params field inside this method.
        JSONArray params = response.optJSONArray("param");
        if (params != null && params.length() > 0) {
            for (int i = 0; i < params.length(); i++) {
                JSONObject item = params.optJSONObject(i);
                if (item != null && item.length() > 0) {

                    Iterator<String> iter = item.keys();
                    if (iter.hasNext()) {
                        String key = iter.next().toString().trim();
                        String value = item.optString(key).trim();
                        ret.put(key, value);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Central handler for request replies; a null response does nothing. A non-zero rval
     * re-enables the controls and, for -102, -101 and -103, records the SD state error, full or
     * no; checkSdCard then shows the matching toast. A zero rval is handled on the UI thread by
     * message id: 1025 rebuilds state, 1024 sets up modes, 515 re-bases the timer and 1040
     * reselects the mode.
     */
    public void handleResponse(final int what, final JSONObject response) {
        if (response != null) {
            final int rval = response.optInt("rval");

            if (rval != 0) {
                handler.sendEmptyMessage(7);

                if (rval == -102) {
                    // Error
                    params.put("sd card", "error");
                } else if (rval == -101) {
                    // Full
                    params.put("sd card", "full");
                } else if (rval == -103) {
                    // No sdcard
                    params.put("sd card", "no");
                }
                checkSdCard(null);

            } else {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (what) {
                            case 1025:
                                // The map is rebuilt from the reply alone, so entries set locally,
                                // such as Emergency Record or Driving Mode, remain only if the
                                // reply includes them.
                                params.clear();
                                params = parseStatusMap(response);
                                if (!handleDrivingModeExit(response)) {

                                    updateParamText();

                                    if (!initialFlowDone) {
                                        initialFlowDone = true;
                                        applyDeviceStatus();
                                    }

                                    // After a screen opened by handleControlClick returns, 1072 is
                                    // sent only once the status is Idle and the quick setting
                                    // dialog is closed. While the dialog is open, settingsReturned
                                    // stays true for the 1025 reply that the dialog's dismiss
                                    // listener triggers.
                                    if (settingsReturned) {
                                        if (!isFirmwareDialogShowing()) {
                                            settingsReturned = false;
                                            if (params.containsKey("status")) {
                                                final String statusValue = params
                                                        .get("status");
                                                if ("Idle"
                                                        .equalsIgnoreCase(statusValue)
                                                        && !isFirmwareDialogShowing()) {
                                                    resumeRecording();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            case 1024:
                                if (firstConnect) {
                                    firstConnect = false;
                                    HiKActionEvent
                                            .onEvent(CarVRCameraActivity.this,
                                                    HiKActionEvent.CONNECT,
                                                    response == null ? "connectFailed"
                                                            : "connectSuccess");
                                }
                                parseOptions(response);

                                // Mode setup goes ahead only when the reply named at least one
                                // known mode and a non-empty current flow. Then flow is stored,
                                // firmware data and status are requested, the panel is filled and
                                // the album button gets the latest thumbnail.
                                if (modeList.size() > 0) {
                                    String flow = response.optString("current");
                                    if (!TextUtils.isEmpty(flow)) {
                                        params.put("flow", flow);

                                        if (!modeInfoLoaded) {
                                            modeInfoLoaded = true;
                                        }
                                        requestFirmwareInfo();
                                        requestModeAndStatus();
                                        modePanel.setModeInfo(modeList);
                                        selectVideoCommand();

                                        Bitmap icon = FileRepository.getInstance()
                                                .getLatestThumbnail();
                                        if (icon != null) {
                                            final int width = albumButton
                                                    .getWidth();
                                            final int height = albumButton
                                                    .getHeight();

                                            // If the button has not been laid out yet, its size is
                                            // 0, so the thumbnail is dropped and the current image
                                            // stays.
                                            if (width > 0 && height > 0) {
                                                Bitmap scaledIcon = Bitmap
                                                        .createScaledBitmap(icon,
                                                                width,
                                                                height, false);
                                                albumButton
                                                        .setImageBitmap(scaledIcon);
                                            }
                                            icon.recycle();
                                        } else {
                                            albumButton
                                                    .setImageResource(R.drawable.thumbnail_normal);
                                        }
                                    }
                                }
                                break;
                            case 515:
                                updateRecordingTime(response);
                                break;
                            case 1040:
                                selectCurrentMode();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Tracks SD card changes. remove and error hide the recording indicator and re-enable the
     * controls, insert refreshes settings with 1025, and every call ends by reselecting the
     * current mode. The parameter shadows the params field, which is why the map is reached
     * through this.params.
     */
    @Override
    public void onSdcardParam(String params) {
        if (!TextUtils.isEmpty(params) && this.params != null) {
            if (params.equals("remove")) {
                hideRecordingIndicator();
                handler.sendEmptyMessage(7);
                this.params.put("sd card", "no");
            } else if (params.equals("insert")) {
                this.params.put("sd card", "nomal");
                requestSettingsRefresh();
            } else if (params.equals("full")) {
                this.params.put("sd card", "full");
            } else if (params.equals("error")) {
                hideRecordingIndicator();
                handler.sendEmptyMessage(7);
                this.params.put("sd card", "error");
            }
        }
        selectCurrentMode();
    }

    /**
     * Dispatches device notifications by type on the UI thread and always returns false. A video
     * start carrying Emergency Record Yes enters the recording UI, and completion resets it. Mode
     * switches store the new flow, except Driving EXIT, which hands over to S5CameraActivity.
     * Shutter and setup changes refresh the settings. Battery and USB notices update the battery
     * icon and the power overlay.
     */
    @Override
    protected boolean onNotifyReceived(final JSONObject response) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String type = response.optString("type");
                if (type.equals("Notify_Video_Start")) {
                    JSONArray jsonParam = response.optJSONArray("param");
                    if (jsonParam != null && jsonParam.length() > 0) {
                        for (int i = 0; i < jsonParam.length(); i++) {
                            String emergencyRecord = jsonParam.optJSONObject(i)
                                    .optString("Emergency Record");
                            if (!TextUtils.isEmpty(emergencyRecord)
                                    && "Yes".equalsIgnoreCase(emergencyRecord)) {
                                // The recordingState check stops repeated start notices, or
                                // several matching items, from adding a second indicator view.
                                if (recordingState != 1) {
                                    startEmergencyRecord();
                                }
                            }
                        }
                    }
                } else if (type.equals("Notify_Video_Complete")) {
                    onRecordComplete(response);
                } else if (type.equals("Notify_Switch_Mode")) {
                    String param = response.optString("param");
                    if (!TextUtils.isEmpty(param)) {

                        // Handled like a status of Driving Mode No: the stored value keeps
                        // onDestroy from disconnecting before S5CameraActivity takes over.
                        if ("Driving EXIT".equals(param)) {
                            params.put("Driving Mode", "No");
                            Intent intent = new Intent(CarVRCameraActivity.this,
                                    S5CameraActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                            return;
                        }

                        params.put("flow", param);

                        switchModeFromStatus(param);
                    }
                } else if (type.equals("Notify_Shutter_Modify")) {
                    requestSettingsRefresh();
                } else if (type.equals("Notify_Battery_Level")) {
                    String param = response.optString("param");
                    if (!TextUtils.isEmpty(param)) {
                        updateBatteryIcon(param);
                    }
                } else if (type.equals("Notify_Usb_Adaptor")) {
                    String param = response.optString("param");
                    updateBatteryIcon(param);
                } else if (type.equals("Notify_Usb_Pc")) {
                    if (shutdownController != null) {
                        shutdownController.showUsbPcMode();
                    }
                } else if (type.equals("Notify_Usb_None")) {
                    String param = response.optString("param");
                    updateBatteryIcon(param);
                    if (shutdownController != null) {
                        shutdownController.hideOverlay();
                    }
                } else if (type.equals("Notify_Setup_Modify")) {
                    requestSettingsRefresh();
                }

            }
        });
        return false;
    }

    /**
     * Raw data packets are not used on this screen; each one gets false.
     */
    @Override
    protected boolean onDataReceived(JSONObject response, int dataType,
            int dataSize) {
        return false;
    }

    /**
     * Called by the mode panel on a tap. An index past the end of modeList, or the mode already in
     * flow, is ignored; any other index goes through switchMode.
     */
    @Override
    public void onModeClicked(int index) {
        if (index < modeList.size()) {
            String mode = modeList.get(index).key;
            String flow = params.get("flow");
            if (!flow.equals(mode)) {
                switchMode(mode);
            }
        }
    }

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_carvr_camera);
    }

    @Override
    public void showNoSdcardDialog() {
    }

    /**
     * Live stream address: RTSP at the host that DeviceUtils.cameraHost returns for the fixed host
     * argument, with path /live.
     */
    @Override
    public String getStreamUrl() {
        return "rtsp://" + DeviceUtils.cameraHost("10.15.12.1") + "/live";
    }

    /**
     * On device ready, reconnects the session and, unless the quick setting dialog is open,
     * restarts the connect and status sequence through refreshThumbnail.
     */
    @Override
    public void onDeviceReady() {
        if (cameraManager != null) {
            cameraManager.reconnect();
        }
        if (!isFirmwareDialogShowing()) {
            refreshThumbnail();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps by view identity. The album button proceeds only after checkSdCard passes.
     * Capture acts only when modes are loaded. Settings and the parameter area go through
     * handleControlClick, and close finishes the activity.
     */
    @Override
    public void onClick(View v) {
        if (v == albumButton) {
            if (checkSdCard(v)) {
                handleControlClick(v);
            }
        } else if (v == captureButton) {
            if (modeList != null && modeList.size() > 0) {
                int sel = modePanel.getSelected();
                captureIfVideo(modeList.get(sel).key);
            }
        } else if (v == settingButton) {
            handleControlClick(v);
        } else if (v == closeButton) {
            finish();
        } else if (v == cameraParamsLayout || v == moreSettingsButton) {
            handleControlClick(v);
        }
    }

    /**
     * The findViewById calls here need the content layout to be in place once super.onCreate
     * returns. loadSettingsXml runs before bindViews, and cameraManager is the application's
     * shared device client cast to DeviceSession.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shutdownController = new PowerStateController(this,
                (RelativeLayout) findViewById(R.id.shutdown_layout));
        loadSettingsXml();
        cameraManager = (DeviceSession) DomorApplication.getInstance().deviceClient;
        inflater = LayoutInflater.from(this);
        bindViews();
    }

    /**
     * Marks the activity stopped for shutdownController and cancels the timer loop. The shared
     * device client is disconnected unless Driving Mode is No; that value is set just before this
     * activity hands over to S5CameraActivity, so the connection stays open for it.
     */
    @Override
    public void onDestroy() {
        destroyed4 = true;
        shutdownController.setStopped(destroyed4);
        handler.removeMessages(2);

        if (!params.containsKey("Driving Mode")
                || !"No".equals(params.get("Driving Mode"))) {
            if (DomorApplication.getInstance().deviceClient != null) {
                DomorApplication.getInstance().deviceClient.disconnect();
            }
        }

        super.onDestroy();
    }

    /**
     * Finishes only when the event's finish flag is set.
     */
    public void onEvent(CloseEvent event) {
        if (event.finish) {
            finish();
        }
    }

    /**
     * Resets the album button to the default thumbnail image after a camera format event.
     */
    public void onEvent(CameraFormateEvent event) {
        albumButton.setImageResource(R.drawable.btn_thumbnails);
    }

    /**
     * Reacts to preview state changes. With the surface ready, idle, normal, start, resume and
     * restart lead to playback. A restart caused by any request other than 1073 or 1072 restarts
     * play after 200 ms. Otherwise play starts if none is pending and the event did not come from
     * 1073, and playPending is then set in each of these cases. In other states, nosupport and
     * hide show tips keyed by the event's message id, and resume hides the tip layout.
     */
    public void onEventMainThread(PreviewEvent event) {
        String msg = event.status.trim();

        // Any previous tip is hidden before the new state is handled.
        captureFlowLayout.hide();

        if (!TextUtils.isEmpty(event.status)) {
            previewState = event.status;
            if ((msg.equals("idle") || msg.equals("normal")
                    || msg.equals("start") || msg.equals("resume") || msg
                    .equals("restart")) && surfaceReady) {
                if (msg.equals("restart")
                        && event.msgId != 1073
                        && event.msgId != 1072) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            restartPlayback();
                        }
                    }, 200);

                } else if (!playPending
                        && event.msgId != 1073) {
                    startPlay();
                }
                playPending = true;

            } else {
                Logger.info("CarVRCameraActivity", "PREVIEW = " + msg);
                if (!TextUtils.isEmpty(msg) && !msg.equals("normal")
                        && !msg.equals("idle")) {
                    if (msg.equals("nosupport")) {
                        showCaptureTip(event.response, event.msgId);

                    } else if (msg.equals("hold")) {

                    } else if (msg.equals("hide")) {
                        showBusyTip(event.response, event.msgId);

                    } else if (msg.equals("resume")) {
                        captureFlowLayout.hide();

                    } else if (msg.equals("stop")) {
                    } else if (msg.equals("start")) {
                    } else if (msg.equals("restart")) {

                    }

                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug("CarVRCameraActivity", "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Touch handler for the top layout, control bar, surface and mode panel. The top layout and
     * control bar consume every touch. Other touches are ignored while the mode panel is hidden or
     * modes are not loaded. A horizontal drag beyond swipeThreshold switches one mode per gesture:
     * rightward to the previous index, leftward to the next, within the list bounds. Example: at
     * index 2, dragging 40 dp right calls switchMode for index 1, and further movement in that
     * gesture does nothing.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (v == controlBar || v == topLayout) {
            return true;
        }

        if (modePanel.getVisibility() != View.VISIBLE || !modeInfoLoaded) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchStartMode = modePanel.getSelected();
                touchCurrentMode = touchStartMode;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveX = event.getX();
                if (Math.abs(touchMoveX - touchDownX) > swipeThreshold) {
                    if (touchMoveX - touchDownX > 0) {
                        if (touchStartMode == touchCurrentMode
                                && touchStartMode != 0) {
                            touchCurrentMode = touchStartMode - 1;
                            switchMode(modeList.get(touchCurrentMode).key);
                        }
                    } else {
                        if (touchStartMode == touchCurrentMode
                                && touchStartMode != modeList.size() - 1) {
                            touchCurrentMode = touchStartMode + 1;
                            switchMode(modeList.get(touchCurrentMode).key);
                        }
                    }
                }
                return false;

        }
        return false;
    }

    /**
     * Applies the same swipe logic to touches that reach the activity, checking visibility and
     * loaded modes only on moves. The event then goes on to the default handling.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchStartMode = modePanel.getSelected();
                touchCurrentMode = touchStartMode;
                break;
            case MotionEvent.ACTION_MOVE:
                if (modePanel.getVisibility() == View.VISIBLE && modeInfoLoaded) {
                    touchMoveX = event.getX();
                    if (Math.abs(touchMoveX - touchDownX) > swipeThreshold) {
                        if (touchMoveX - touchDownX > 0) {
                            if (touchStartMode == touchCurrentMode
                                    && touchStartMode != 0) {
                                touchCurrentMode = touchStartMode - 1;
                                switchMode(modeList.get(touchCurrentMode).key);
                            }
                        } else {
                            if (touchStartMode == touchCurrentMode
                                    && touchStartMode != modeList.size() - 1) {
                                touchCurrentMode = touchStartMode + 1;
                                switchMode(modeList.get(touchCurrentMode).key);
                            }
                        }
                    }
                }
                break;

        }
        return super.onTouchEvent(event);
    }

    /**
     * Sizes the surface to the screen width at 16:9, and the video frame to the width at 4:3 plus
     * the parameter layout height. Example: a 1080 px wide screen gives a 1080 x 607 surface and
     * an 810 px frame plus that dimension; the casts truncate. The local params shadows the field.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void adjustSurfaceSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = (int) (metrics.widthPixels * 9.0f / 16.0f);
        surfaceView.setLayoutParams(params);
        surfaceView.invalidate();
        surfaceView.requestLayout();

        params = videoFrame.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = (int) (metrics.widthPixels * 3.0f / 4.0f)
                + getResources().getDimensionPixelSize(
                R.dimen.camera_params_layout_height);

        videoFrame.setLayoutParams(params);
        videoFrame.invalidate();
        videoFrame.requestLayout();
    }

    /**
     * True while the quick setting dialog from handleControlClick is on screen. handleResponse and
     * onDeviceReady hold back work while it is.
     */
    public boolean isFirmwareDialogShowing() {
        return moreSettingsDialog != null && moreSettingsDialog.isShowing();
    }

    /**
     * Finds the views, creates the time formatter, and registers this activity as the click, touch
     * and mode-click listener. The formatter uses GMT+0, so a duration in ms formats as hours,
     * minutes and seconds with no zone offset. recordingIcon is later replaced by the inflated
     * indicator's icon each time showRecordingIndicator runs.
     */
    protected void bindViews() {
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        captureFlowLayout = (CaptureFlowAnimationLayout) findViewById(R.id.high_light_success_layout);
        paramText = (TextView) findViewById(R.id.camera_param_text);

        modelImage = (ImageView) findViewById(R.id.camera_model_img);
        nightModelImage = (ImageView) findViewById(R.id.camera_night_model_img);
        distortionModelImage = (ImageView) findViewById(R.id.camera_distortion_model_img);
        pModelImage = (ImageView) findViewById(R.id.camera_p_model_img);

        moreSettingsButton = (ImageView) findViewById(R.id.img_more_settings);
        cameraParamsLayout = (RelativeLayout) findViewById(R.id.camera_params_layout);

        progressBar = (RoundProgressBar) findViewById(R.id.progress_round_layout);

        recordingTime = new Date();
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        modePanel = (CaptureModeLayout) findViewById(R.id.panel_mode);

        albumButton = (CircleImageView) findViewById(R.id.btn_album);
        captureButton = (ImageView) findViewById(R.id.btn_capture);
        settingButton = (CircleImageView) findViewById(R.id.btn_setting);
        controlBar = findViewById(R.id.camera_control_bar);
        batteryIcon = (ImageView) findViewById(R.id.image_battery_icon);

        closeButton = (ImageView) findViewById(R.id.image_close);
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);

        topLayout.setOnTouchListener(this);

        closeButton.setOnClickListener(this);

        controlBar.setOnTouchListener(this);
        albumButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

        moreSettingsButton.setOnClickListener(this);
        cameraParamsLayout.setClickable(true);

        cameraParamsLayout.setOnClickListener(this);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        surfaceView.setOnTouchListener(this);
        modePanel.setOnTouchListener(this);
        modePanel.setOnModeClickedListener(this);
        recordingIcon = (ImageView) findViewById(R.id.image_recording);
        animatorSet = new AnimatorSet();
        animatorSet.addListener(this);
    }

    /**
     * Restarts the status flow after the device is ready. It clears initialFlowDone so the next
     * 1025 reply applies the status again, and does nothing while shutdownController reports power
     * off. With no modes yet it asks 1024, whose reply then requests status; otherwise it requests
     * status directly and reloads the album thumbnail.
     */
    public void refreshThumbnail() {
        initialFlowDone = false;

        if (shutdownController.powerOn) {
            if (modeList == null || modeList.size() == 0) {
                requestConnectInfo();
            } else {
                selectVideoCommand();
                requestModeAndStatus();
                Bitmap icon = FileRepository.getInstance()
                        .getLatestThumbnail();
                if (icon != null) {
                    final int width = albumButton.getWidth();
                    final int height = albumButton.getHeight();

                    if (width > 0 && height > 0) {
                        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon,
                                width, height, false);
                        albumButton.setImageBitmap(scaledIcon);
                    }
                    icon.recycle();
                } else {
                    albumButton.setImageResource(R.drawable.thumbnail_normal);
                }
            }
        }
    }

    /**
     * Does nothing unless recordingState is 1. It adds the recording indicator centred 20 dp below
     * video_frame and starts the message 2 timer loop. For a positive RecordLength, it animates
     * the round progress bar from the remaining ms down to 0 over that same time. Example:
     * RecordLength 60 with 15 s elapsed sets max 60000 and animates 45000 to 0 over 45000 ms.
     */
    public void showRecordingIndicator() {
        int topMargin = Util.dpToPx(this, 20.0f);
        if (recordingState == 1) {
            recordingView = inflater.inflate(R.layout.recording_status, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, the value a rule without an anchor takes.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.video_frame);
            layoutParams.topMargin = topMargin;
            recordingTimeText = (TextView) recordingView
                    .findViewById(R.id.text_recording_time);
            recordingIcon = (ImageView) recordingView
                    .findViewById(R.id.image_recording);
            recordingIcon.setImageResource(R.drawable.recording_icon);
            rootView.addView(recordingView, layoutParams);

            handler.sendEmptyMessage(2);

            if (params.containsKey("RecordLength")) {
                String recordLength = params.get("RecordLength");
                try {
                    int limitTime = Integer.parseInt(recordLength);
                    if (limitTime > 0) {
                        progressBar.setMax(limitTime * 1000);
                        progressBar.setVisibility(View.VISIBLE);

                        int gotProgress = (int) (System.currentTimeMillis() - recordStartTime);

                        ObjectAnimator progressAnimator = ObjectAnimator
                                .ofInt(progressBar, "progress",new int[]{(limitTime * 1000 - gotProgress), 0});
                        progressAnimator.setDuration((limitTime * 1000 - gotProgress));
                        animatorSet.playTogether(progressAnimator);
                        animatorSet.start();

                        handler.removeMessages(200);
                        handler.sendEmptyMessageDelayed(200, 5 * 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the indicator view if present, cancels the countdown animation, hides the progress
     * bar and stops the timer loop. With nothing shown, it only hides the bar and cancels the
     * animation and messages.
     */
    public void hideRecordingIndicator() {
        if (recordingView != null) {
            rootView.removeView(recordingView);
            recordingView = null;
        }
        progressBar.setMax(progressBar.getMax());
        animatorSet.cancel();
        progressBar.setVisibility(View.INVISIBLE);
        handler.removeMessages(2);
    }

    /**
     * Builds and shows the firmware upgrade dialog from FirmwareUpgradeManager's upgrade info: the
     * title carries the new version and the message its description. Either button dismisses the
     * dialog first. Button id 0 logs cancel; id 1 logs update and opens the firmware check dialog.
     */
    public void showFirmwareUpgradeDialog() {
        firmwareDialog = new DialogHelper(this,
                String.format(getResources().getString(R.string.have_new_upgrade_firmware),
                        FirmwareUpgradeManager.getInstance().getUpgradeInfo().version),
                getResources().getString(R.string.firmware_new_function) + "\n" + FirmwareUpgradeManager.getInstance().getUpgradeInfo().desc,
                getResources().getString(R.string.upgade_camera_now),
                getResources().getString(R.string.update_next_time),
                true,
                true,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        firmwareDialog.dismiss();
                        switch (view.getId()) {
                            case 0:
                                // 暂不升级
                                HiKActionEvent.onEvent(CarVRCameraActivity.this, HiKActionEvent.FIRMWARE_UPGRADE,
                                        "cancel");
                                break;
                            case 1:
                                // 立即升级
                                HiKActionEvent.onEvent(CarVRCameraActivity.this, HiKActionEvent.FIRMWARE_UPGRADE,
                                        "update");
                                CheckFirmWareUpgradeDialog.show2(CarVRCameraActivity.this);
                                break;
                        }
                    }
                });
        firmwareDialog.show();
    }
}
