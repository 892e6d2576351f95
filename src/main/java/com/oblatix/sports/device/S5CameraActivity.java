/*
 * Runs the live camera screen for a connected action camera and keeps its controls in step with
 * the camera's own state. Device info (1024) fills captureModes and the current flow. Settings and
 * status (1026/1025) then replace the shared params map, and the mode strip, parameter line, SD
 * card, battery and capture button are redrawn from that map. Taps, swipes and volume keys become
 * DeviceRequestTask calls, and replies and pushed notifications are handled on the UI thread,
 * where captureState is updated. Handler messages 7 and 8 enable and disable controls, 2 drives a
 * half-second capture timer, and 11 re-enables the power button.
 */
package com.oblatix.sports.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceSession;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.SharedPreferencesUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.carvr.CarVRCameraActivity;
import com.oblatix.sports.device.data.CloseEvent;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.PowerOffEvent;
import com.oblatix.sports.device.data.PreviewEvent;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.device.utils.PowerStateController;
import com.oblatix.sports.device.widget.CaptureFlowAnimationLayout;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.widget.CheckFirmWareUpgradeDialog;
import com.oblatix.sports.device.widget.QuickSettingDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.CameraFormateEvent;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.CircleImageView;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.FlipAnimation;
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
 * S5 摄像机相关界面 </br>
 */
public class S5CameraActivity extends BasePlayerActivity implements View.OnClickListener, View.OnTouchListener,
		CaptureModeLayout.ModeClickListener {
	/**
	 * Overlay above the preview that shows working animations, mode tips and the highlight result;
	 * it is hidden on each mode switch and preview event.
	 */
	private CaptureFlowAnimationLayout captureFlowLayout;
	/**
	 * Parameter summary built by updateParamsDisplay from the mode's fields, joined by colored
	 * separators.
	 */
	private TextView paramText;
	private ImageView modelIcon;
	private ImageView nightModelIcon;
	private ImageView distortionModelIcon;
	/**
	 * Shown when the status carries Protune or Professional set to On.
	 */
	private ImageView pModelIcon;
	private ImageView moreSettingsButton;
	/**
	 * Tapping it opens the quick settings dialog; setControlsEnabled removes its listener while a
	 * capture runs and restores it afterwards.
	 */
	private RelativeLayout paramsLayout;

	/**
	 * Volume-key hint, shown at start only when preferences ask for it and hidden again by the OK
	 * button or by any device notification.
	 */
	private View volumeHintView;
	private View assureButton;

	/**
	 * X position of the last ACTION_DOWN, compared with later move positions to detect a mode
	 * swipe.
	 */
	private float touchDownX;
	private float touchMoveX;
	private RelativeLayout topLayout;
	private ImageView shutdownButton;
	/**
	 * Formats elapsed milliseconds as HH:mm:ss; bindViews sets its zone to GMT+0 so a duration
	 * formats as itself, e.g. 3725000 ms shows 01:02:05.
	 */
	private SimpleDateFormat timeFormat;
	/**
	 * Reused holder for durations passed to timeFormat or Util.formatTime, so no Date is allocated
	 * on each timer tick.
	 */
	private Date elapsedDate;
	// 视频录制时的闪烁图标
	private ImageView recordingIcon;
	// 拍摄成功时播放的 shutter声音
	private SoundPool shutterSound = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
	// 可动画的 根布局
	private RelativeLayout rootLayout = null;
	// 捕获按钮
	private ImageView captureButton;
	// 控制的按钮集合
	private View controlBar;
	// 左下角图标（电池， sd卡）
	private ImageView batteryIcon;
	/**
	 * SD card status icon, shown next to sdcardStatusText; both are hidden in Live mode by
	 * updateCaptureCodes.
	 */
	private ImageView sdcardStatusIcon;
	private ImageView thermometerIcon;
	private TextView sdcardStatusText;
	private CaptureModeLayout modeLayout;
	private CircleImageView settingButton;
	private CircleImageView albumButton;
	private CircleImageView highLightButton;
	private ImageView liveLoadingIcon;
	/**
	 * Close button; its click finishes this activity.
	 */
	private ImageView closeButton;
	// 已拍摄的时间或张数
	private TextView workingTimeText;
	// 延时视频的成片时长
	private TextView videoTimeText;
	/**
	 * Modes the camera reported in its 1024 reply, in reply order; positions match the indexes
	 * used by modeLayout, so getSelected() indexes this list directly.
	 */
	private ArrayList<CaptureModeLayout.ModeInfo> captureModes = new ArrayList<CaptureModeLayout.ModeInfo>();
	// 录制状态层
	public View statusOverlay;
	/**
	 * Owns the power-off and USB overlays; a null check guards it in the notification paths, and
	 * onCreate creates it before views are bound.
	 */
	protected PowerStateController shutdownController;
	/**
	 * Battery images indexed by level: 0 for empty, "down" and "Nobat", 1 to 4 for 25%, 50%, 75%
	 * and 100%.
	 */
	private static final int[] batteryIcons = { R.drawable.battery_00,
			R.drawable.battery_01, R.drawable.battery_02, R.drawable.battery_03,
			R.drawable.battery_04, };
	/**
	 * Inflates the recording and timelapse overlays in showRecordingOverlay.
	 */
	private LayoutInflater layoutInflater;
	/**
	 * Session of the application's device client, cast in onCreate; onDeviceReady reconnects it
	 * when present.
	 */
	private DeviceSession deviceSession;

	/**
	 * Makes the connect analytics event fire only on the first 1024 reply handled by this
	 * activity.
	 */
	private boolean firstConnect = true;
	// 0 空闲, 1 录像, 2 连拍, 3 延时, 5 单拍
	private volatile int captureState = 0;
	/**
	 * Wall-clock millisecond that the timers treat as the capture start; it is backdated by the
	 * recording or shooting time the camera reports so a resumed capture shows its true elapsed
	 * time.
	 */
	private long startTime = 0L;
	/**
	 * Request id that starts a capture in the selected mode, set by updateCaptureCodes;
	 * startVideoRecord, startTimelapse and triggerCapture send it.
	 */
	private int captureMsgId = 0;
	/**
	 * Request id that stops a running capture; 0 for Single and Burst, which have no stop request,
	 * and switched to 1121 for PhotoTim timelapse.
	 */
	private int recordMsgId = 0;
	/**
	 * Set in onDestroy and passed to shutdownController so its work can stop after the screen is
	 * gone.
	 */
	protected volatile boolean isDestroyed = false;
	/**
	 * Last non-empty preview status from a PreviewEvent; "hide" or "nosupport" means no live
	 * picture, so working animations are drawn over the preview area instead.
	 */
	private String previewState = "";
	/**
	 * Last battery value drawn; updateBattery compares with it to skip repeated redraws and
	 * dialogs, and its empty start makes the first non-empty value draw.
	 */
	private String batteryState = "";
	/**
	 * False until the first 1025 reply after refreshPreview; that reply runs applyCameraStatus to
	 * restore any capture already running, later replies only redraw.
	 */
	private boolean modeReady = false;

	/**
	 * Mode templates appended to captureModes when the camera lists the matching option; each
	 * holds key, button icon, setting key and two string ids.
	 */
	private CaptureModeLayout.ModeInfo videoMode = new CaptureModeLayout.ModeInfo("Video", R.drawable.btn_recording,
			"Video_Resolution", R.string.mode_record, R.string.video_resolution_ratio);
	private CaptureModeLayout.ModeInfo photoMode = new CaptureModeLayout.ModeInfo("Single", R.drawable.btn_cam,
			"Photo_Size", R.string.mode_one_shot, R.string.photo_resolution);
	private CaptureModeLayout.ModeInfo burstMode = new CaptureModeLayout.ModeInfo("Burst",
			R.drawable.btn_continuous_shooting, "Burst_Rate", R.string.mode_coninous_shot, R.string.burst_rate);
	private CaptureModeLayout.ModeInfo timelapseMode = new CaptureModeLayout.ModeInfo("Timelapse",
			R.drawable.btn_timelapse_photo, "Timelapse_Photo", R.string.mode_delay_shot, R.string.capture_delay_time);

	/**
	 * Set once the first 1024 reply with a current flow is handled; touch swipes on the mode strip
	 * are ignored before that.
	 */
	private boolean modesLoaded = false;
	/**
	 * Horizontal drag, 30 dp in pixels, that a move must exceed before it counts as a mode swipe.
	 */
	private final int swipeThresholdPx = GalleryUtils.dpToPixel(30);
	/**
	 * Mode index at ACTION_DOWN; swipes step one mode away from it.
	 */
	private int pressedIndex;
	/**
	 * Mode index chosen by the current gesture; once it differs from pressedIndex, further moves
	 * in the same gesture do nothing, so one gesture changes at most one mode.
	 */
	private int swipeIndex;
	// 设置项的显示名称
	public static HashMap<String, String> settingLabels = null;
	// 当前拍摄模式的图标资源id
	private int captureIconRes = 0;
	// 固件升级提示框
	private DialogHelper firmwareDialog;
	// 时间延迟拍摄图标
	private int timelapseIconRes;

	// 设置关机按钮不可用， 5s 后自动恢复可用
	private void disablePowerOffTemporarily() {
		// Only acts while enabled, so repeated calls do not push the restore time back; the
		// pending message 11 is replaced, and dispatchMessage re-enables the button 5000 ms later.
		if (shutdownButton.isEnabled()) {
			shutdownButton.setEnabled(false);
			handler.removeMessages(11);
			handler.sendEmptyMessageDelayed(11, 5000L);
		}
	}

	// 录像计时刷新
	private void updateTimelapseTimer() {
		// Timer tick for captureState 1, run by message 2 every 500 ms. Timelapse video and
		// PhotoTim use the Interval setting; plain video shows elapsed time and blinks the icon.
		if (params != null
				&& ("Timelapse Video".equals(params.get("Record Mode")) || "PhotoTim".equals(params
						.get("Photo Mode")))) {
			long timeDiffInMS = System.currentTimeMillis() - startTime;
			String interval = null;
			if (params.containsKey("Interval")) {
				// Interval text such as "0.5 s" keeps the part before its last space, giving
				// "0.5".
				interval = params.get("Interval").substring(0, params.get("Interval").lastIndexOf(" "));

			}
			// Stays -1 when Interval is absent, so the check below returns without rescheduling
			// and the ticking stops.
			float shootInterval = -1;
			if (interval != null) {
				try {
					shootInterval = Float.parseFloat(interval);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return;
				}
			}
			if (shootInterval <= 0) {
				return;
			}
			// Whole seconds elapsed, used for the blink and for the photo count.
			int timeDiffInSeconds = (int) (timeDiffInMS / 1000L);

			if ("Timelapse Video".equals(params.get("Record Mode"))) {
				// 图片闪烁
				if (timeDiffInSeconds % 2 == 0) {
					// Toggles the icon on ticks that fall in an even second, so it blinks while
					// recording.
					if (recordingIcon.getVisibility() == View.VISIBLE) {
						this.recordingIcon.setVisibility(View.INVISIBLE);
					} else {
						this.recordingIcon.setVisibility(View.VISIBLE);
					}
				}
				elapsedDate.setTime(timeDiffInMS);
				String timeFormatStr = this.timeFormat.format(elapsedDate);
				this.workingTimeText.setText(timeFormatStr);
				// Output length is elapsed ms divided by the interval in seconds and by 30, e.g.
				// 60000 ms at interval 2 gives 1000 ms, shown as 00:00:01.
				elapsedDate.setTime((long) (timeDiffInMS / shootInterval / 30f));
				String timeFormatStr2 = this.timeFormat.format(elapsedDate);
				this.videoTimeText.setText(timeFormatStr2);
			} else {
				// Photos taken are seconds divided by interval, truncated, e.g. 10 s at 0.5 s
				// gives 20.
				String workImgStr = String.format(
						getString(R.string.timelapse_photo_count),
						(int) (timeDiffInSeconds / shootInterval));
				this.workingTimeText.setText(workImgStr);
			}
			// Schedules the next tick in 500 ms while capturing; hideRecordingOverlay removes
			// pending 2 messages, which ends the loop.
			if (captureState != 0) {
				this.handler.sendEmptyMessageDelayed(2, 500L);
			}
		} else {
			// Plain video: shows only the elapsed time since startTime.
			long timeDiffInMS = System.currentTimeMillis() - startTime;
			elapsedDate.setTime(timeDiffInMS);
			String timeFormatStr = this.timeFormat.format(elapsedDate);
			this.workingTimeText.setText(timeFormatStr);

			long timeDiffInSeconds = timeDiffInMS / 1000L;
			// 图片闪烁
			if (timeDiffInSeconds % 2 == 0) {
				if (recordingIcon.getVisibility() == View.VISIBLE) {
					this.recordingIcon.setVisibility(View.INVISIBLE);
				} else {
					this.recordingIcon.setVisibility(View.VISIBLE);
				}
			}
			if (this.captureState != 0) {
				this.handler.sendEmptyMessageDelayed(2, 500L);
			}
		}

	}

	/**
	 * Timer tick for captureState 3. Unlike updateTimelapseTimer, a missing Interval falls back to
	 * 1 second; Timelapse Mode "Video" shows elapsed and output length, any other value shows a
	 * photo count.
	 */
	private void updateTimelapsePhotoTimer() {
		long timeDiffInMS = System.currentTimeMillis() - startTime;
		String interval = params.get("Interval") == null ? null
				: params.get("Interval").substring(0, params.get("Interval").lastIndexOf(" "));

		float shootInterval = 1;
		if (interval != null) {
			try {
				shootInterval = Float.parseFloat(interval);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
		}

		// A zero or negative interval stops the tick loop here, which also keeps the division
		// below from dividing by zero.
		if (shootInterval <= 0) {
			return;
		}
		String ver;
		ver = params.get("Timelapse Mode");
		int timeDiffInSeconds = (int) (timeDiffInMS / 1000L);
		if ("Video".equals(ver)) {
			// 图片闪烁
			if (timeDiffInSeconds % 2 == 0) {
				if (recordingIcon.getVisibility() == View.VISIBLE) {
					this.recordingIcon.setVisibility(View.INVISIBLE);
				} else {
					this.recordingIcon.setVisibility(View.VISIBLE);
				}
			}
			elapsedDate.setTime(timeDiffInMS);
			String timeFormatStr = this.timeFormat.format(elapsedDate);
			this.workingTimeText.setText(timeFormatStr);
			// Same output-length arithmetic as updateTimelapseTimer: elapsed ms divided by
			// interval and by 30.
			elapsedDate.setTime((long) (timeDiffInMS / shootInterval / 30.0F));
			String timeFormatStr2 = this.timeFormat.format(elapsedDate);
			this.videoTimeText.setText(timeFormatStr2);
		} else {
			String workImgStr = String.format(
					getString(R.string.timelapse_photo_count), (int) (timeDiffInSeconds / shootInterval));
			this.workingTimeText.setText(workImgStr);
		}
		// Reschedules only while a capture runs; captureState 0 ends the loop.
		if (this.captureState != 0) {
			this.handler.sendEmptyMessageDelayed(2, 500L);
		}
	}

	// 单拍开始
	private void onSingleShotStarted() {
		// Message 8 hides or disables the surrounding controls, and the capture button stays
		// disabled until a thumbnail load re-enables it.
		this.handler.sendEmptyMessage(8);
		this.captureButton.setEnabled(false);
	}

	/**
	 * Camera-side timelapse start. For timelapse video or PhotoTim the stop request becomes 1121
	 * so triggerCapture can end it.
	 */
	private void onTimelapseStarted() {
		if (params != null
				&& ("Timelapse Video".equals(params.get("Record Mode")) || "PhotoTim".equals(params
						.get("Photo Mode")))) {
			this.recordMsgId = 1121;
		}
		this.startTime = System.currentTimeMillis();
		this.handler.sendEmptyMessage(8);
		// captureState must be 3 before showRecordingOverlay, since the overlay picks its layout
		// from captureState.
		this.captureState = 3;
		showRecordingOverlay();
		this.setCaptureIcon(R.drawable.btn_stop, false);
	}

	// 根据当前模式设置拍摄命令
	private void updateCaptureCodes() {
		// Maps the selected mode key to its start and stop request ids and shows or hides the SD
		// card views. It needs captureModes filled, since getSelected() indexes that list. Live
		// leaves both ids unchanged.
		int selectedMode = modeLayout.getSelected();
		String mode = captureModes.get(selectedMode).key;
		if ("Video".equals(mode)) {
			captureMsgId = 1072;
			recordMsgId = 1073;
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("Burst".equals(mode)) {
			captureMsgId = 1104;
			recordMsgId = 0;
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("Single".equals(mode)) {
			captureMsgId = 1088;
			recordMsgId = 0;
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("Timelapse".equals(mode)) {
			captureMsgId = 1120;
			recordMsgId = 1121;
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("Live".equals(mode)) {
			sdcardStatusText.setVisibility(View.GONE);
			sdcardStatusIcon.setVisibility(View.GONE);
		}
	}

	// 录像时标记高光
	private void onHighLightClicked() {
		// Sends 1075 only while video records; a reply with status "success" shows the highlight
		// animation through clearCaptureFlow.
		if (captureState == 1) {
			new DeviceRequestTask(this, new DeviceRequest(1075, null, null), new ResponseListener() {

				@Override
				public void onResponse(JSONObject json) {
					handleResponse(1075, json);
				}

			}).start();
		}
	}

	// 开始录制视频
	private void startVideoRecord() {
		// Ignored while already recording. The button stays disabled until the reply; the listener
		// reads captureMsgId when the reply arrives, which in Video mode routes it to case 1072.
		if (this.captureState == 1) {
			return;
		}
		this.captureButton.setEnabled(false);
		handler.sendEmptyMessage(8);

		// Analytics event for a recording start.
		MobclickAgent.onEvent(this, "ST_record");

		new DeviceRequestTask(this, new DeviceRequest(captureMsgId, null, null), false, null,
				new ResponseListener() {
					@Override
					public void onResponse(JSONObject data) {
						handleResponse(captureMsgId, data);
					}
				}).start();
	}

	/**
	 * Ignored unless recording. The overlay is removed before the reply; the recordMsgId reply
	 * (1073 in Video mode) restores the icon, capacity text and thumbnail.
	 */
	private void stopVideoRecord() {
		if (this.captureState != 1) {
			return;
		}
		this.captureButton.setEnabled(false);
		hideRecordingOverlay();

		new DeviceRequestTask(this, new DeviceRequest(recordMsgId, null, null), false, null,
				new ResponseListener() {
					@Override
					public void onResponse(JSONObject data) {
						handleResponse(recordMsgId, data);
					}
				}).start();

	}

	/**
	 * Ignored while a timelapse already runs. The caller has disabled the capture button; the
	 * reply routed as captureMsgId (1120 in Timelapse mode) sets state 3 and shows the overlay.
	 */
	private void startTimelapse() {
		if (this.captureState == 3) {
			return;
		}
		// The analytics tag depends on whether Timelapse Mode is Video or Photo.
		MobclickAgent.onEvent(this, "Video".equals(params.get("Timelapse Mode")) ? HiKActionEvent.ST_TIMELAPSE_VIDEO
				: "ST_timelapse");
		this.handler.sendEmptyMessage(8);

		new DeviceRequestTask(this, new DeviceRequest(captureMsgId, null, null), false, null,
				new ResponseListener() {
					@Override
					public void onResponse(JSONObject data) {
						handleResponse(captureMsgId, data);
					}
				}).start();

	}

	/**
	 * Ignored unless captureState is 3. The stop reply, routed as recordMsgId, clears state and
	 * loads the result thumbnail; the overlay is removed right after sending.
	 */
	private void stopTimelapse() {
		if (captureState != 3) {
			return;
		}
		handler.sendEmptyMessage(8);
		new DeviceRequestTask(this, new DeviceRequest(recordMsgId, null, null), false, null,
				new ResponseListener() {
					@Override
					public void onResponse(JSONObject data) {
						handleResponse(recordMsgId, data);
					}
				}).start();
		hideRecordingOverlay();
	}

	/**
	 * Re-reads camera status (1025); used after the quick settings dialog, settings or shutter
	 * notifications, and SD card insertion.
	 */
	private void refreshStatus() {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(JSONObject data) {
				handleResponse(1025, data);
			}

		};
		new DeviceRequestTask(this, new DeviceRequest(1025, null, null),
				false, null, listener).start();
	}

	/**
	 * Sends 1026 then 1025 in one batch; the listener routes the reply as 1025, so it goes through
	 * the full status parse in handleResponse.
	 */
	private void requestDeviceSettings() {
		// get params
		ArrayList<DeviceRequest> calls = new ArrayList<DeviceRequest>();
		DeviceRequest params = new DeviceRequest(1026, null, null);
		calls.add(params);

		// get camera status
		DeviceRequest status = new DeviceRequest(1025, null, null);
		calls.add(status);
		new DeviceRequestTask(this, calls, false, null, new ResponseListener() {
			@Override
			public void onResponse(JSONObject data) {
				handleResponse(1025, data);
			}
		}).start();
	}

	/**
	 * Asks for device info (1024), whose reply fills captureModes and the current flow;
	 * refreshPreview uses it when no modes are known yet.
	 */
	private void requestCameraInfo() {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(JSONObject data) {
				handleResponse(1024, data);
			}
		};

		DeviceRequest req = new DeviceRequest(1024, null, null);
		new DeviceRequestTask(this, req, false, null, listener).start();
	}

	/**
	 * Restores the UI from the first status after a refresh, including a capture already running
	 * on the camera, e.g. when reconnecting mid-recording. It branches on status and flow and ends
	 * by updating the request ids.
	 */
	private void applyCameraStatus() {
		String status = params.get("status");
		hideRecordingOverlay();
		if ("Idle".equals(status)) {
			// 空闲
			hideRecordingOverlay();
			// indexOfMode falls back to 0 when the flow is not in captureModes.
			int idx = indexOfMode(params.get("flow"));
			this.modeLayout.setSelected(idx);
			this.captureButton.setEnabled(true);
			setControlsEnabled(true);
			refreshCaptureMode();
		} else if ("busy".equals(status)) {
			// 忙
			String busy = params.get("flow");

			// A busy camera is synced to its current flow via forceSwitchMode.
			forceSwitchMode(busy);
		} else if ("Capturing".equals(status)) {
			if ("Single".equals(params.get("flow"))) {
				int idx = indexOfMode("Single");
				this.modeLayout.setSelected(idx);
				setCaptureIcon(captureModes.get(idx).iconResId, true);
				// Provisional single-shot state; the Photo Mode checks below replace it with 2 for
				// Burst or 3 for PhotoTim.
				captureState = 5;

				if (params != null) {
					if ("Burst".equals(params.get("Photo Mode"))) {
						this.captureButton.setEnabled(false);
						captureState = 2;
						setControlsEnabled(false);
						captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
						return;
					}
					if ("PhotoTim".equals(params.get("Photo Mode"))) {
						recordMsgId = 1121;
						this.captureButton.setEnabled(true);
						setControlsEnabled(false);
						captureState = 3;
						// Working animations are drawn only when the preview is hidden or
						// unsupported, so a live picture is not covered.
						if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
							captureFlowLayout.showWorking(R.drawable.capture_waiting1,
									R.string.timelapse_photo_working);
						}

						return;
					}
				}

				this.captureButton.setEnabled(false);
				setControlsEnabled(false);
				// A shutter other than Auto shows the capturing animation while the exposure runs.
				if (!"Auto".equals(params.get("Shutter"))) {
					captureFlowLayout.showWorking(R.drawable.night_photo_anim, R.string.camera_capturing);
				}
			} else if ("Burst".equals(params.get("flow"))) {
				int idx = indexOfMode("Burst");
				this.modeLayout.setSelected(idx);
				captureState = 2;
				setCaptureIcon(captureModes.get(idx).iconResId, true);
				this.captureButton.setEnabled(false);
				setControlsEnabled(false);
				captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
			} else if ("Timelapse".equals(params.get("flow"))) {
				int idx = indexOfMode("Timelapse");
				this.modeLayout.setSelected(idx);
				captureState = 3;
				setCaptureIcon(R.drawable.btn_stop, true);
				this.captureButton.setEnabled(true);
				setControlsEnabled(false);

				showRecordingOverlay();
				if ("Video".equals(params.get("Timelapse Mode"))) {
					if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_video_working);
					}
				} else {
					if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_photo_working);
					}
				}
			}
		} else if ("Recording".equals(status)) {
			if ("Video".equals(params.get("flow"))) {
				int idx = indexOfMode("Video");
				this.modeLayout.setSelected(idx);
				captureState = 1;
				setCaptureIcon(R.drawable.btn_stop, true);
				this.captureButton.setEnabled(true);
				setControlsEnabled(false);
				// Recording Time is in seconds; a value of 90 puts startTime 90000 ms in the past,
				// so the timer resumes at 00:01:30.
				this.startTime = (System.currentTimeMillis() - Long.valueOf(params.get("Recording Time"))
						.longValue() * 1000L);
				if (this.params != null
						&& "Timelapse Video".equals(this.params.get("Record Mode"))) {
					if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
						// With no live picture, Shooting Time replaces Recording Time as the
						// timelapse video's start.
						if (params.get("Shooting Time") != null) {
							this.startTime = (System.currentTimeMillis() - Long.valueOf(params
									.get("Shooting Time")).longValue() * 1000L);
						}
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_video_working);
					}

				}
				showRecordingOverlay();
			} else if ("Timelapse".equals(params.get("flow"))) {
				int idx = indexOfMode("Timelapse");
				this.modeLayout.setSelected(idx);
				captureState = 3;
				setCaptureIcon(R.drawable.btn_stop, true);
				this.captureButton.setEnabled(true);
				setControlsEnabled(false);
				showRecordingOverlay();
				if ("Video".equals(params.get("Timelapse Mode"))) {
					if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_video_working);
					}
				} else {
					if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_photo_working);
					}
				}
			}
		}
		// Request ids follow the mode just selected.
		updateCaptureCodes();
	}

	/**
	 * Clears icons and texts that only make sense in a capture mode; used when the camera enters
	 * Playback or Setup.
	 */
	private void clearStatusViews() {
		modelIcon.setVisibility(View.GONE);
		nightModelIcon.setVisibility(View.GONE);
		distortionModelIcon.setVisibility(View.GONE);
		pModelIcon.setVisibility(View.GONE);
		paramText.setText("");
		sdcardStatusText.setText("");
	}

	/**
	 * Builds a new colored " | " on each call; updateParamsDisplay appends one before each field
	 * after the first.
	 */
	private SpannableString createParamSeparator() {
		SpannableString paramSeparator = new SpannableString(" | ");
		paramSeparator.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.s5cameraactivity_param_seperator)), 0, paramSeparator.length(), 33);

		return paramSeparator;
	}

	/**
	 * Hides the thermometer unless Temperature is "High". When High, it logs an event, shows the
	 * icon and a dialog whose button id 1 dismisses it. It runs on each status redraw, so the
	 * dialog reappears while the value stays High.
	 */
	private void updateTemperatureWarning() {
		if (!this.params.containsKey("Temperature")
				|| !"High".equals(this.params.get("Temperature"))) {
			thermometerIcon.setVisibility(View.GONE);
			return;
		}
		MobclickAgent.onEvent(this, HiKActionEvent.ST_TEMPERATURE_HIGH);
		thermometerIcon.setVisibility(View.VISIBLE);

		DialogHelper.showDialog(this, (String) getResources().getString(R.string.camera_temperature_high),
				getHostActivity().getResources().getString(R.string.ok), null, false, false, null,
				new View.OnClickListener() {
					public void onClick(View paramAnonymousView) {
						switch (paramAnonymousView.getId()) {
						case 1:
							DialogHelper.dismissDialog(S5CameraActivity.this);
							break;
						}
					}
				});
	}

	/**
	 * Rebuilds the parameter line and mode icons from params, then updates SD, battery, flag
	 * icons, temperature and USB state. E.g. Megapixels "12 mp" becomes "12 M°"; Resolution "1080P
	 * SuperView" becomes "1080P S".
	 */
	private void updateParamsDisplay() {
		String mode = this.params.get("flow");
		this.modelIcon.setVisibility(View.GONE);
		this.nightModelIcon.setVisibility(View.GONE);
		this.distortionModelIcon.setVisibility(View.GONE);
		this.pModelIcon.setVisibility(View.GONE);

		SpannableStringBuilder paramTexts = new SpannableStringBuilder("");

		if ("Single".equals(mode) || "Burst".equals(mode)
				|| ("Timelapse".equals(mode) && "Photo".equals(params.get("Timelapse Mode")))) {
			String res = this.params.get("Megapixels");
			if (!TextUtils.isEmpty(res)) {
				// 分割数字和字母部分
				if (res.lastIndexOf(" ") > 0) {
					String resNum = res.substring(0, res.lastIndexOf(" ") + 1);
					String resAlpabet = res.substring(res.lastIndexOf(" ") + 1, res.length());
					resAlpabet = resAlpabet.toUpperCase().substring(0, 1);
					paramTexts.append(resNum + resAlpabet).append("°");
				} else {
					// 仅仅数字
					paramTexts.append(res);
				}

			}

		}

		if ("Video".equals(mode)
				|| ("Timelapse".equals(mode) && "Video".equals(params.get("Timelapse Mode")))) {
			// 视频
			String res = this.params.get("Resolution");
			if (!TextUtils.isEmpty(res)) {
				// Shortens the resolution label so it fits the line.
				res = res.replace("SuperView", "S");
				paramTexts.append(res);
			}
		}

		if ("Single".equals(mode)) {
			modelIcon.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(params.get("Burst Rate"))) {
				paramTexts.append(createParamSeparator()).append(
						params.get("Burst Rate").toUpperCase());
			}
			if (!TextUtils.isEmpty(params.get("Interval"))) {
				paramTexts.append(createParamSeparator()).append(
						params.get("Interval").toUpperCase());
			}
			if (params != null) {
				if ("Burst".equals(params.get("Photo Mode"))) {
					modelIcon.setVisibility(View.VISIBLE);
					modelIcon.setImageResource(R.drawable.photo_shots);
				} else if ("PhotoTim".equals(params.get("Photo Mode"))) {
					modelIcon.setVisibility(View.VISIBLE);
					modelIcon.setImageResource(R.drawable.photo_delayed);
				} else if ("Single".equals(params.get("Photo Mode"))) {
					modelIcon.setVisibility(View.VISIBLE);
					modelIcon.setImageResource(R.drawable.photo_mark);
				}
			}
		} else if ("Video".equals(mode)) {
			String videoType = this.params.get("Record Mode");
			String videoAngle = this.params.get("Field Of View");
			if (!TextUtils.isEmpty(videoAngle)) {
				// Field of view is reduced to its first letter, e.g. "Wide" becomes "W", shown
				// with a degree sign.
				videoAngle = videoAngle.toUpperCase().substring(0, 1);
			}
			if (!TextUtils.isEmpty(this.params.get("Frame Rate"))) {
				paramTexts.append(createParamSeparator()).append(this.params.get("Frame Rate"));
			}
			if (!TextUtils.isEmpty(videoAngle)) {
				paramTexts.append(createParamSeparator()).append(videoAngle).append("°");
			}
			// A Record Mode containing "/" adds the text after the last "/" minus its final
			// character, e.g. "x/10s" adds "10 SEC".
			if (!TextUtils.isEmpty(videoType) && videoType.contains("/")) {
				modelIcon.setVisibility(View.VISIBLE);
				modelIcon.setImageResource(R.drawable.video_shooting);
				paramTexts
						.append(createParamSeparator())
						.append(videoType.substring(videoType.lastIndexOf("/") + 1,
								videoType.length() - 1)).append(" SEC");
			}

			if (!TextUtils.isEmpty(params.get("Interval"))) {
				paramTexts.append(createParamSeparator()).append(
						params.get("Interval").toUpperCase());
			}

			if (this.params != null) {
				if ("Video Photo".equals(this.params.get("Record Mode"))) {
					// 视频高清短片
					modelIcon.setVisibility(View.VISIBLE);
					modelIcon.setImageResource(R.drawable.video_shooting);
				} else if ("Video".equals(this.params.get("Record Mode"))) {
					// 视频标准
					modelIcon.setVisibility(View.VISIBLE);
					modelIcon.setImageResource(R.drawable.video_mark_1);
				} else if ("Timelapse Video".equals(this.params.get("Record Mode"))) {
					// 延时视频
					modelIcon.setVisibility(View.VISIBLE);
					modelIcon.setImageResource(R.drawable.video_delayed);
				}
			}
		} else if ("Burst".equals(mode)) {
			paramTexts.append(createParamSeparator()).append(params.get("Burst Rate").toUpperCase());
			modelIcon.setVisibility(View.GONE);
		} else if ("Timelapse".equals(mode)) {
			modelIcon.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(params.get("Interval")))
				paramTexts.append(createParamSeparator()).append(params.get("Interval").toUpperCase());

			if ("Video".equals(this.params.get("Timelapse Mode"))) {
				modelIcon.setImageResource(R.drawable.timelapse_video_mark);
			} else if ("Photo".equals(this.params.get("Timelapse Mode"))) {
				modelIcon.setImageResource(R.drawable.timelapse_camera_mark);
			}
		}

		// SD card text depends on the flow and capacity fields parsed just before.
		updateSdStatus();

		// 更新电池状态
		String batteryStatus = this.params.get("battery");
		updateBattery(batteryStatus);

		// Each flag icon changes only when its key is in params, otherwise it stays as hidden at
		// the top of this method.
		if (this.params.containsKey("Shutter")) {
			nightModelIcon.setVisibility("Auto".equals(this.params.get("Shutter")) ? View.GONE
					: View.VISIBLE);
		}
		if (this.params.containsKey("Dewarping")) {
			distortionModelIcon.setVisibility("Off".equals(this.params.get("Dewarping")) ? View.GONE
					: View.VISIBLE);
		}
		if (this.params.containsKey("Protune")) {
			pModelIcon.setVisibility("On".equals(this.params.get("Protune")) ? View.VISIBLE
					: View.GONE);
		}
		// Checked after Protune, so when both keys exist Professional decides the P icon.
		if (this.params.containsKey("Professional")) {
			if ("On".equals(this.params.get("Professional"))) {
				pModelIcon.setVisibility(View.VISIBLE);
			} else {
				pModelIcon.setVisibility(View.GONE);
			}
		}

		// updateBattery returns early when the value is unchanged, so this second call does not
		// redraw.
		if (this.params.containsKey("battery")) {
			updateBattery(this.params.get("battery"));
		}

		// The text is set only when something was built, so an empty build leaves the previous
		// text.
		if (!TextUtils.isEmpty(paramTexts) && paramTexts.length() > 0) {
			paramText.setText(paramTexts);
		}
		updateTemperatureWarning();
		// The USB overlay is shown when the camera reports a PC connection.
		if ("Yes".equals(this.params.get("Usb_Pc"))) {
			if (this.shutdownController != null) {
				this.shutdownController.showUsbPcMode();
			}
		}
	}

	// 根据当前模式刷新拍摄按钮图标
	private void refreshCaptureMode() {
		// Syncs the mode strip and capture icon to params flow. For Timelapse the icon follows
		// Timelapse Mode, and timelapseIconRes remembers it for statuses lacking that key. Ends by
		// updating the request ids.
		if (captureModes.isEmpty()) {
			return; // the connect reply has not filled the modes yet
		}
		int idx = indexOfMode(params.get("flow"));
		modeLayout.setSelected(idx);
		int pos = modeLayout.getSelected();
		int iconRes = captureModes.get(pos).iconResId;
		if ("Timelapse".equals(params.get("flow"))) {
			if (params.containsKey("Timelapse Mode")) {
				if ("Video".equals(params.get("Timelapse Mode"))) {
					iconRes = R.drawable.btn_timelapse_video;
					timelapseIconRes = R.drawable.btn_timelapse_video;
				} else {
					// 图片
					timelapseIconRes = iconRes;
				}
			} else {
				if (timelapseIconRes != 0) {
					iconRes = timelapseIconRes;
				}
			}
		}
		setCaptureIcon(iconRes, true);

		updateCaptureCodes();
	}

	// 播放拍摄成功的动画和快门声音
	private void playShutterAnimation() {
		// Collapses the preview vertically about its center over 300 ms, then plays the shutter
		// sample loaded in onCreate at full volume, no loop, normal rate.
		float centerX = surfaceView.getWidth() / 2f;
		float centerY = surfaceView.getHeight() / 2f;

		ScaleAnimation animation = new ScaleAnimation(1, 1, 1, 0f, centerX, centerY);
		// 设置动画在结束后，保持动画结束时的状态
		animation.setFillAfter(true);
		animation.setDuration(300);
		AnimationSet set = new AnimationSet(true);
		// 把动画建立到动画集合里面
		set.addAnimation(animation);
		surfaceView.startAnimation(set);
		shutterSound.play(1, 1, 1, 0, 0, 1);
	}

	// 读取设置项的显示名称
	private void loadSettingLabels() {
		// Parses the labels XML once per process, since the map is static. Each non-root tag adds
		// its key and value attributes. An exception stops parsing, and because the map already
		// exists, later calls do not retry.
		if (settingLabels == null) {
			settingLabels = new HashMap<String, String>();
			try {
				XmlResourceParser parser = getResources().getXml(R.xml.setting_s5);
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (!"resources".equals(tagName)) {
							int count = parser.getAttributeCount();
							String value = "";
							String key = "";
							for (int p = 0; p < count; p++) {
								if (parser.getAttributeName(p).equalsIgnoreCase("key")) {
									key = parser.getAttributeValue(p);
								}
								if (parser.getAttributeName(p).equalsIgnoreCase("value")) {
									value = parser.getAttributeValue(p);
								}
							}
							if (key != null && value != null) {
								settingLabels.put(key, value);
							}
						}
						break;
					}
					// Advances to the next event and re-reads its type, so the loop ends at
					// END_DOCUMENT.
					parser.next();
					eventType = parser.getEventType();
				}
				parser.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 设置sdcard 的状态 标示
	private void setStatusText(int imageRes, Object text) {
		// A String is shown as given; an Integer is treated as a string resource id. Other types
		// leave the text unchanged.
		sdcardStatusIcon.setImageResource(imageRes);
		if (text instanceof String) {
			sdcardStatusText.setText((String) text);
		} else if (text instanceof Integer) {
			sdcardStatusText.setText(((Integer) text).intValue());
		}
	}

	// 设置拍摄按钮的 icon资源
	private void setCaptureIcon(int iconRes, boolean animated) {
		// Skips an unchanged icon so repeated status updates do not replay the flip. The animated
		// path swaps the image halfway through the flip via ImageFlipOutListener.
		if (this.captureIconRes == iconRes) {
			return;
		}
		if (animated) {
			rotateIconAnimated(this.captureButton, iconRes, 0f, 90f);
		} else {
			this.captureButton.setImageResource(iconRes);
		}
		this.captureIconRes = iconRes;
	}

	// 更换相册缩略图时执行翻转动画
	private void flipAlbumImage(final Bitmap thumb) {
		// Flips the album button out from 0 to 90 degrees, swaps in the thumbnail once it is
		// edge-on, then flips back to 0; two 300 ms halves.
		float centerX = this.albumButton.getWidth() / 2f;
		float centerY = this.albumButton.getHeight() / 2f;
		FlipAnimation flipOut = new FlipAnimation(0, 90, centerX, centerY, 310.0F, true);
		flipOut.setDuration(300L);
		flipOut.setFillAfter(false);
		flipOut.setInterpolator(new AccelerateInterpolator());
		flipOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Posted so the swap and second flip start after the first animation has finished.
				albumButton.post(new Runnable() {
					public void run() {
						float centerX = albumButton.getWidth() / 2.0F;
						float centerY = albumButton.getHeight() / 2.0F;
						albumButton.setImageBitmap(thumb);
						FlipAnimation flipIn = new FlipAnimation(90.0F, 0.0F, centerX, centerY, 310.0F,
								false);
						flipIn.setDuration(300L);
						flipIn.setFillAfter(true);
						flipIn.setInterpolator(new DecelerateInterpolator());
						albumButton.startAnimation(flipIn);
					}
				});
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		this.albumButton.startAnimation(flipOut);
	}

	// 设置按钮 icon的翻转动画
	private void rotateIconAnimated(final ImageView btn, int iconRes, float fromDegree, float toDegree) {

		// First half of the icon flip; ImageFlipOutListener sets the new icon and runs the return
		// flip when this ends.
		float centerX = btn.getWidth() / 2f;
		float centerY = btn.getHeight() / 2f;
		FlipAnimation flipOut = new FlipAnimation(fromDegree, toDegree, centerX, centerY, 310.0F, true);
		flipOut.setDuration(300L);
		flipOut.setFillAfter(true);
		flipOut.setInterpolator(new AccelerateInterpolator());
		flipOut.setAnimationListener(new ImageFlipOutListener(btn, iconRes));
		btn.startAnimation(flipOut);
	}

	// 显示拍照看进度界面
	private void showCaptureProgress(JSONObject response, int api) {
		// Chooses the overlay shown when the preview reports "nosupport", based on the request id
		// that raised the event, its response and params. Branches that do not return fall through
		// to the no-preview message.
		if (api == 1104) {
			captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
			return;
		}
		if (api == 1120) {
			if ("Video".equals(params.get("Timelapse Mode"))) {
				captureFlowLayout.showWorking(R.drawable.capture_waiting1,
						R.string.timelapse_video_working);
				return;
			}
			if ("Photo".equals(params.get("Timelapse Mode"))) {
				captureFlowLayout.showWorking(R.drawable.capture_waiting1,
						R.string.timelapse_photo_working);
				return;
			}

		} else if (api == 1088) {
			if (params != null) {
				if ("Burst".equals(params.get("Photo Mode"))) {
					captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
					return;
				}
				if ("PhotoTim".equals(params.get("Photo Mode"))) {
					captureFlowLayout.showWorking(R.drawable.capture_waiting1,
							R.string.timelapse_photo_working);
					return;
				}
			}

			captureFlowLayout.showWorking(R.drawable.night_photo_anim, R.string.camera_capturing);

			return;

		} else if (api == 1026) {
			// For 1026, the camera's flow in the response decides between playback and setup tips.
			if (response.optString("flow").equals("Playback")) {
				captureFlowLayout.showMessage(R.string.camera_playback_mode_tip);
				return;
			}
			if (response.optString("flow").equals("Setup")) {
				captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
				return;
			}
		} else if (api == 1072) {
			if (params != null && "Timelapse Video".equals(params.get("Record Mode"))) {
				captureFlowLayout.showWorking(R.drawable.capture_waiting1,
						R.string.timelapse_video_working);
				return;
			}
		} else if (api == 7) {
			// For 7, the notification type and its param choose the animation.
			String type = response.optString("type");
			if (!TextUtils.isEmpty(type)) {
				if (type.equals("Notify_Timelapse_Start")) {
					if ("Video".equals(response.optString("param"))) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_video_working);
						return;
					}
					if ("Photo".equals(response.optString("param"))) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_photo_working);
						return;
					}

				} else if (type.equals("Notify_Burst_Start")) {
					captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
					return;
				} else if (type.equals("Notify_Switch_Mode")) {
					if (response.optString("param").equals("Playback")) {
						captureFlowLayout.showMessage(R.string.camera_playback_mode_tip);
						return;
					}
					if (response.optString("param").equals("Setup")) {
						captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
						return;
					}
				} else if (type.equals("Notify_Single_Start")) {
					if (response.optString("param").equals("night")) {
						captureFlowLayout.showWorking(R.drawable.night_photo_anim,
								R.string.camera_capturing);
						return;
					}
					if (params != null) {
						if ("Burst".equals(params.get("Photo Mode"))) {
							captureFlowLayout.showWorking(R.drawable.capture_waiting2,
									R.string.burst_working);
							return;
						}
						if ("PhotoTim".equals(params.get("Photo Mode"))) {
							captureFlowLayout.showWorking(R.drawable.capture_waiting1,
									R.string.timelapse_photo_working);
							return;
						}
					}
				}
			}
		}

		// Fallback when no case above matched.
		captureFlowLayout.showMessage(R.string.camera_nosupport_preview);
	}

	/**
	 * True only when the SD state is known and usable. Error and no card always fail; full fails
	 * for everything except the album button, so photos can still be browsed. handleResponse
	 * passes null, so full still shows its toast there.
	 */
	private boolean checkSdCard(View view) {
		String msg = params.get("sd card");
		if (TextUtils.isEmpty(msg)) {
			return false;
		}
		if (msg.equals("error")) {
			showToast(R.string.camera_sdcard_error);
			return false;
		}
		if (msg.equals("no")) {
			showToast(R.string.camera_sdcard_remove_tip);
			return false;
		}
		if (view != this.albumButton && msg.equals("full")) {
			showToast(R.string.camera_sdcard_full);
			return false;
		}
		return true;
	}

	/**
	 * Returns the label read by loadSettingLabels, or the key itself when labels are not loaded or
	 * none matches.
	 */
	public static String translateSetting(String key) {
		String translated = key;
		if (settingLabels != null) {
			String trans = settingLabels.get(key);
			if (trans != null) {
				translated = trans;
			}
		}
		return translated;
	}

	// 提示用户设备正在运行上一条调用的命令
	private void showBusyTip(JSONObject response, int api) {
		// Same selection as showCaptureProgress, used when the preview reports "hide", with an
		// extra start_video_record case; its fallback is the camera busy message.
		if (api == 1104) {
			captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
			return;
		}
		if (api == 1120) {
			if ("Video".equals(params.get("Timelapse Mode"))) {
				captureFlowLayout.showWorking(R.drawable.capture_waiting1,
						R.string.timelapse_video_working);
				return;
			}
			if ("Photo".equals(params.get("Timelapse Mode"))) {
				captureFlowLayout.showWorking(R.drawable.capture_waiting1,
						R.string.timelapse_photo_working);
				return;
			}
		} else if (api == 1088) {
			if (params != null) {
				if ("Burst".equals(params.get("Photo Mode"))) {
					captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
					return;
				}
				if ("PhotoTim".equals(params.get("Photo Mode"))) {
					captureFlowLayout.showWorking(R.drawable.capture_waiting1,
							R.string.timelapse_photo_working);
					return;
				}
			}
			captureFlowLayout.showWorking(R.drawable.night_photo_anim, R.string.camera_capturing);
			return;
		} else if (api == 1072) {
			if (params != null && "Timelapse Video".equals(params.get("Record Mode"))) {
				captureFlowLayout.showWorking(R.drawable.capture_waiting1,
						R.string.timelapse_video_working);
				return;
			}
		} else if (api == 1026) {
			if (response.optString("flow").equals("Playback")) {
				captureFlowLayout.showMessage(R.string.camera_playback_mode_tip);
				return;
			}
			if (response.optString("flow").equals("Setup")) {
				captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
				return;
			}
		} else if (api == 7) {
			String type = response.optString("type");
			if (!TextUtils.isEmpty(type)) {
				if (type.equals("Notify_Timelapse_Start")) {
					if ("Video".equals(response.optString("param"))) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_video_working);
						return;
					}
					if ("Photo".equals(response.optString("param"))) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_photo_working);
						return;
					}

				} else if (type.equals("Notify_Burst_Start")) {
					captureFlowLayout.showWorking(R.drawable.capture_waiting2, R.string.burst_working);
					return;
				} else if (type.equals("Notify_Switch_Mode")) {
					if (response.optString("param").equals("Playback")) {
						captureFlowLayout.showMessage(R.string.camera_playback_mode_tip);
						return;
					}
					if (response.optString("param").equals("Setup")) {
						captureFlowLayout.showMessage(R.string.camera_setup_mode_tip);
						return;
					}
				} else if (type.equals("Notify_Single_Start")) {
					if (response.optString("param").equals("night")) {
						captureFlowLayout.showWorking(R.drawable.night_photo_anim,
								R.string.camera_capturing);
						return;
					}
					if (params != null) {
						if ("Burst".equals(params.get("Photo Mode"))) {
							captureFlowLayout.showWorking(R.drawable.capture_waiting2,
									R.string.burst_working);
							return;
						}
						if ("PhotoTim".equals(params.get("Photo Mode"))) {
							captureFlowLayout.showWorking(R.drawable.capture_waiting1,
									R.string.timelapse_photo_working);
							return;
						}
					}

				} else if (type.equals("start_video_record")) {
					if (params != null && "Burst".equals(params.get("Photo Mode"))) {
						captureFlowLayout.showWorking(R.drawable.capture_waiting1,
								R.string.timelapse_video_working);
						return;
					}
				}
			}
		}

		captureFlowLayout.showMessage(R.string.camera_busy);
	}

	/**
	 * Enabling removes the first-timelapse guide view if present and restores all controls.
	 * Disabling in Playback or Setup keeps album and settings visible but blocks capture; in a
	 * capture flow it hides album, settings, modes and the power button.
	 */
	private void setControlsEnabled(boolean enabled) {

		Logger.debug("S5CameraActivity", "setcontrolButtonsEnable =" + enabled);

		if (enabled) {
			if (this.rootLayout.findViewWithTag("first_timelapse_layout_tag") != null) {
				this.rootLayout.removeView(this.rootLayout
						.findViewWithTag("first_timelapse_layout_tag"));
			}
			shutdownButton.setVisibility(View.VISIBLE);
			moreSettingsButton.setEnabled(true);
			paramsLayout.setOnClickListener(this);
			this.captureButton.setEnabled(true);
			this.albumButton.setVisibility(View.VISIBLE);
			this.settingButton.setVisibility(View.VISIBLE);
			this.highLightButton.setVisibility(View.GONE);
			this.modeLayout.setVisibility(View.VISIBLE);
		} else {
			moreSettingsButton.setEnabled(false);
			paramsLayout.setOnClickListener(null);
			String flow = this.params.get("flow");
			if ("Playback".equals(flow) || "Setup".equals(flow)) {
				this.albumButton.clearAnimation();
				this.captureButton.setEnabled(false);
				this.albumButton.setVisibility(View.VISIBLE);
				this.settingButton.setVisibility(View.VISIBLE);
				this.modeLayout.setVisibility(View.INVISIBLE);
			} else {
				shutdownButton.setVisibility(View.GONE);
				// The highlight button is offered only for plain video recording, not timelapse
				// video.
				if ("Video".equals(flow)) {
					if (this.params != null
							&& "Timelapse Video".equals(this.params.get("Record Mode"))) {
						this.highLightButton.setVisibility(View.GONE);
					} else {
						this.highLightButton.setVisibility(View.VISIBLE);
						this.highLightButton.setEnabled(true);
					}
				}
				this.albumButton.clearAnimation();
				this.albumButton.setVisibility(View.INVISIBLE);
				this.settingButton.setVisibility(View.INVISIBLE);
				this.modeLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Stores and shows remaining capacity; empty input keeps the old text. Video capacity is
	 * seconds, e.g. "3600" becomes 3600000 ms formatted by Util.formatTime; photo capacity is
	 * shown as the received count.
	 */
	private void updateAbility(String ability) {
		if (TextUtils.isEmpty(ability) || this.params == null) {
			return;
		}
		if ("Video".equals(params.get("flow"))
				|| ("Timelapse".equals(params.get("flow")) && "Video".equals(params
						.get("Timelapse Mode")))) {
			params.put("Video Ability", ability);
			this.elapsedDate.setTime(Long.valueOf(params.get("Video Ability")) * 1000L);
			this.sdcardStatusText.setText(String.format(
					getResources().getString(R.string.ability_video_time),
					Util.formatTime(this.elapsedDate.getTime())));
		} else {
			params.put("Photo Ability", ability);
			this.sdcardStatusText.setText(String.format(
					getResources().getString(R.string.ability_photo_time), params.get("Photo Ability")));
		}
	}

	/**
	 * Redraws only when the value changes. Known values pick a fixed image or animation; "0%" or
	 * "0" and "down" also raise a dialog. A value outside the known set leaves the icon cleared.
	 */
	private void updateBattery(String battery) {
		if (!this.batteryState.equals(battery)) {
			this.batteryState = battery;
			// 清空所有bitmap动画
			if (!TextUtils.isEmpty(batteryState)) {
				this.batteryIcon.clearAnimation();
				this.batteryIcon.setImageBitmap(null);
			}
			// The low-battery drawable is an animation that must be started once it is set.
			if (this.batteryState.equals("0%") || this.batteryState.equals("0")) {
				this.batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_low));
				((AnimationDrawable) this.batteryIcon.getDrawable()).start();

				DialogHelper.showDialog(this, getResources().getString(R.string.camera_battery_low),
						getHostActivity().getResources().getString(R.string.ok), null, false,
						false, null, new View.OnClickListener() {
							public void onClick(View paramAnonymousView) {
								switch (paramAnonymousView.getId()) {
								case 1:
									DialogHelper.dismissDialog(S5CameraActivity.this);
									break;
								}
							}
						});
			} else if (this.batteryState.equals("25%")) {
				this.batteryIcon.setImageResource(batteryIcons[1]);
			} else if (this.batteryState.equals("50%")) {
				this.batteryIcon.setImageResource(batteryIcons[2]);
			} else if (this.batteryState.equals("75%")) {
				this.batteryIcon.setImageResource(batteryIcons[3]);
			} else if (this.batteryState.equals("100%")) {
				this.batteryIcon.setImageResource(batteryIcons[4]);
			} else if (this.batteryState.equals("down")) {
				this.batteryIcon.setImageResource(batteryIcons[0]);

				DialogHelper.showDialog(getHostActivity(), getHostActivity().getResources().getString(
						R.string.camera_battery_low_down), getHostActivity().getResources()
						.getString(R.string.ok), null, false, false, null,
						new View.OnClickListener() {
							public void onClick(View paramAnonymousView) {
								switch (paramAnonymousView.getId()) {
								case 1:
									// On a drained camera, OK returns to MainActivity and clears
									// the activities above it.
									DialogHelper.dismissDialog(S5CameraActivity.this.getHostActivity());
									// 没电时点确定返回主界面
									Intent intent = new Intent(getHostActivity(),
											MainActivity.class).addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getHostActivity().startActivity(intent);
									break;
								}
							}
						});
			} else if (this.batteryState.equals("charge")) {
				this.batteryIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_change));
				((AnimationDrawable) this.batteryIcon.getDrawable()).start();
			} else if (this.batteryState.equals("Nobat")) {
				this.batteryIcon.setImageResource(batteryIcons[0]);
			}
		}
	}

	/**
	 * Video and Timelapse toggle start and stop through their own methods. Burst and Single send
	 * captureMsgId here, and the reply is routed by the msg_id it carries. A null mode, possible
	 * from onKeyDown, does nothing.
	 */
	private void triggerCapture(String captureMode) {
		DeviceRequest request = null;
		if ("Video".equals(captureMode)) {
			if (this.captureState != 1) {
				startVideoRecord();
			} else {
				stopVideoRecord();
			}
		} else if ("Burst".equals(captureMode)) {
			MobclickAgent.onEvent(this, "ST_continuousShoot");
			this.handler.sendEmptyMessage(8);
			request = new DeviceRequest(captureMsgId, null, null);
			captureButton.setEnabled(false);
		} else if ("Single".equals(captureMode)) {
			// In Single mode with PhotoTim running, state is 3 and the capture button acts as
			// stop.
			if (captureState == 3) {
				stopTimelapse();
				return;
			}
			MobclickAgent.onEvent(this, "ST_takePicture");
			this.handler.sendEmptyMessage(8);
			request = new DeviceRequest(captureMsgId, null, null);
			this.captureButton.setEnabled(false);
		} else if ("Timelapse".equals(captureMode)) {
			captureButton.setEnabled(false);
			if (captureState != 3) {
				startTimelapse();
			} else {
				stopTimelapse();
			}
		}
		if (request != null) {
			new DeviceRequestTask(this, request, false, null, new ResponseListener() {
				@Override
				public void onResponse(JSONObject data) {
					if (data != null) {
						handleResponse(data.optInt("msg_id"), data);
					}
				}
			}).start();
		}
	}

	// 设备处于行车模式时跳转到行车记录仪界面
	private boolean handleNotifyPowerOff(JSONObject response) {
		// Scans the status param array for Driving Mode "Yes". On a match it records the flag,
		// which makes onDestroy keep the connection, opens the car recorder screen without
		// transition, finishes, and returns true.
		JSONArray params = response.optJSONArray("param");
		if (params != null) {
			for (int i = 0; i < params.length(); i++) {
				JSONObject param = params.optJSONObject(i);
				if (param != null) {
					String driver = param.optString("Driving Mode");
					if ("Yes".equalsIgnoreCase(driver)) {
						this.params.put("Driving Mode", "Yes");
						Intent intent = new Intent(S5CameraActivity.this, CarVRCameraActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Linear search by key; an unknown or null flow gives 0, the first mode.
	 */
	private int indexOfMode(String flow) {
		int count = this.captureModes.size();
		for (int i = 0; i < count; i++) {
			CaptureModeLayout.ModeInfo mode = this.captureModes.get(i);
			if (mode.key.equals(flow)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The param is recording seconds; if it cannot be read, 0 is used and the timer restarts from
	 * now.
	 */
	private void applyRecordingTime(JSONObject response) {
		long recordingTime = 0L;
		try {
			recordingTime = response.getLong("param");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.startTime = (System.currentTimeMillis() - 1000L * recordingTime);
		Logger.debug("S5CameraActivity", "recording time = " + recordingTime + ",mStartRecordintTime = "
				+ this.startTime);
	}

	/**
	 * User-driven mode change, ignored while the strip scrolls. Playback and Setup only clear
	 * views; Live is local only. Otherwise it batches 1040 for a different flow and always 1025,
	 * so status is re-read after the switch.
	 */
	private void switchMode(final String targetFlow) {
		if (this.modeLayout.isScrolling()) {
			return;
		}
		if (targetFlow.equals("Playback")) {
			clearStatusViews();
			this.handler.sendEmptyMessage(8);
		} else if (targetFlow.equals("Setup")) {
			clearStatusViews();
			this.handler.sendEmptyMessage(8);
		} else if ("Live".equals(targetFlow)) {
			this.captureFlowLayout.hide();
			this.handler.sendEmptyMessage(7);
			this.params.put("flow", "Live");
			refreshCaptureMode();
		} else {
			this.captureFlowLayout.hide();
			ArrayList<DeviceRequest> calls = new ArrayList<DeviceRequest>();
			if (!this.params.get("flow").equals(targetFlow)) {
				// A switch request is sent only when the flow changes; the same flow just
				// refreshes the icon.
				DeviceRequest req = new DeviceRequest(1040, targetFlow);
				calls.add(req);
			} else {
				refreshCaptureMode();
			}
			DeviceRequest status = new DeviceRequest(1025, null);
			calls.add(status);

			new DeviceRequestTask(this, calls, new ResponseListener() {
				// Empty because each reply in the batch is handled in onResult.
				@Override
				public void onResponse(JSONObject data) {
				}

				@Override
				public boolean onResult(int msgId, JSONObject data) {
					// 切换模式失败时不再继续处理
					if (data == null && msgId == 1040) {
						return true;
					}
					if (data != null && msgId == 1040) {
						// params flow is updated before handleResponse so its 1040 case refreshes
						// for the new mode.
						params.put("flow", targetFlow);
					}
					handleResponse(msgId, data);
					return super.onResult(msgId, data);
				}
			}).start();
		}
	}

	// 设备通知切换模式时同步界面
	private void forceSwitchMode(final String targetFlow) {
		// Camera-driven version of switchMode: no scroll check, and it re-enables controls first.
		// onNotifyReceived writes the new flow into params before calling, so the flows match and
		// only status is re-read.
		if (targetFlow.equals("Playback")) {
			clearStatusViews();
			this.handler.sendEmptyMessage(8);
		} else if (targetFlow.equals("Setup")) {
			clearStatusViews();
			this.handler.sendEmptyMessage(8);
		} else if ("Live".equals(targetFlow)) {
			this.captureFlowLayout.hide();
			this.handler.sendEmptyMessage(7);
			this.params.put("flow", "Live");
			refreshCaptureMode();
		} else {
			this.captureFlowLayout.hide();
			this.handler.sendEmptyMessage(7);
			ArrayList<DeviceRequest> calls = new ArrayList<DeviceRequest>();
			if (!this.params.get("flow").equals(targetFlow)) {
				DeviceRequest req = new DeviceRequest(1040, targetFlow);
				calls.add(req);
			} else {
				refreshCaptureMode();
			}
			DeviceRequest status = new DeviceRequest(1025, null);
			calls.add(status);

			new DeviceRequestTask(this, calls, new ResponseListener() {
				@Override
				public void onResponse(JSONObject data) {
				}

				@Override
				public boolean onResult(int msgId, JSONObject data) {
					// 切换模式失败时不再继续处理
					if (data == null && msgId == 1040) {
						return true;
					}
					if (data != null && msgId == 1040) {
						params.put("flow", targetFlow);
					}
					handleResponse(msgId, data);
					return super.onResult(msgId, data);
				}
			}).start();
		}
	}

	// 连拍完成
	private void onBurstComplete(JSONObject response) {
		// Burst finished on the camera side: unlocks the UI, updates capacity, returns to idle and
		// loads the last photo's thumbnail.
		captureButton.setEnabled(true);
		setControlsEnabled(true);
		updateAbility(response.optString("Photo Ability"));
		captureState = 0;
		loadPhotoThumbnail(response.optString("param"));
	}

	// 录像开始
	private void onVideoStart(JSONObject response) {
		// Camera-side recording start; the timer runs from the moment the notification arrives.
		captureState = 1;
		startTime = System.currentTimeMillis();
		setCaptureIcon(R.drawable.btn_stop, false);
		setControlsEnabled(false);
		showRecordingOverlay();
	}

	// 录像完成
	private void onVideoComplete(JSONObject response) {
		// Camera-side recording end; it restores the idle record icon and loads the video
		// thumbnail.
		updateAbility(response.optString("Video Ability"));
		captureState = 0;
		setCaptureIcon(R.drawable.btn_recording, false);
		hideRecordingOverlay();
		setControlsEnabled(true);
		loadVideoThumbnail(response.optString("param"));
	}

	// 单拍完成
	private void onSinglePhotoComplete(JSONObject response) {
		// The capture button is re-enabled later by loadPhotoThumbnail.
		captureFlowLayout.hide();
		updateAbility(response.optString("Photo Ability"));
		loadPhotoThumbnail(response.optString("param"));
	}

	// 延时拍摄完成
	private void onTimelapseComplete(JSONObject response) {
		// Camera-side timelapse end; same branches as the 1121 reply in handleResponse: timelapse
		// video or PhotoTim first, otherwise Timelapse Mode decides icon, capacity and thumbnail
		// type.
		if (params != null
				&& ("Timelapse Video".equals(params.get("Record Mode")) || "PhotoTim"
						.equals(params.get("Photo Mode")))) {
			captureState = 0;
			hideRecordingOverlay();
			handler.sendEmptyMessage(7);
			String path = response.optString("param");
			if ("Timelapse Video".equals(params.get("Record Mode"))) {
				captureButton.setEnabled(true);
				setCaptureIcon(R.drawable.btn_recording, false);
				updateAbility(response.optString("Video Ability"));
				loadVideoThumbnail(path);
			} else if ("PhotoTim".equals(params.get("Photo Mode"))) {
				captureButton.setEnabled(true);
				setCaptureIcon(R.drawable.btn_cam, false);
				updateAbility(response.optString("Photo Ability"));
				loadPhotoThumbnail(path);
			}
		} else {
			if ("Video".equals(params.get("Timelapse Mode"))) {
				updateAbility(response.optString("Video Ability"));
			} else {
				updateAbility(response.optString("Photo Ability"));
			}
			setCaptureIcon("Video".equals(params.get("Timelapse Mode")) ? R.drawable.btn_timelapse_video
					: R.drawable.btn_timelapse_photo, false);
			hideRecordingOverlay();
			handler.sendEmptyMessage(7);
			captureState = 0;
			String path = response.optString("param");
			if ("Photo".equals(params.get("Timelapse Mode"))) {
				loadPhotoThumbnail(path);
			} else {
				loadVideoThumbnail(path);
			}
		}
	}

	// 在后台线程获取照片缩略图并显示到相册按钮
	private void loadPhotoThumbnail(final String path) {
		// An empty path unlocks at once. Otherwise the thumbnail is fetched on a new thread and
		// the result is applied on the UI thread; both outcomes re-enable capture and send message
		// 7.
		if (TextUtils.isEmpty(path)) {
			captureButton.setEnabled(true);
			handler.sendEmptyMessage(7);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap thumb = FileRepository.getInstance().getPhotoThumbnail(
							path.replaceAll("\\\\", "\\/"));
					if (thumb != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								captureButton.setEnabled(true);
								handler.sendEmptyMessage(7);
								int thumbWidth = albumButton.getWidth();
								int thumbHeight = albumButton.getHeight();
								// Scaled to the album button's current size before the flip.
								Bitmap thumbRealSize = Bitmap.createScaledBitmap(thumb, thumbWidth,
										thumbHeight, false);
								flipAlbumImage(thumbRealSize);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								captureButton.setEnabled(true);
								handler.sendEmptyMessage(7);
							}
						});
					}
				}
			}).start();
		}
	}

	// 在后台线程获取视频缩略图并显示到相册按钮
	private void loadVideoThumbnail(final String path) {
		// An empty path does nothing. Otherwise capture is disabled while the thumbnail is fetched
		// on a new thread, then re-enabled on the UI thread whether or not a thumbnail came back.
		if (!TextUtils.isEmpty(path)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					captureButton.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Bitmap thumb = FileRepository.getInstance().getVideoThumbnail(
									path.replaceAll("\\\\", "\\/"));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (thumb != null) {
										int thumbWidth = albumButton.getWidth();
										int thumbHeight = albumButton.getHeight();
										Bitmap thumbRealSize = Bitmap.createScaledBitmap(thumb,
												thumbWidth, thumbHeight, false);
										flipAlbumImage(thumbRealSize);
									}
									captureButton.setEnabled(true);
								}
							});
						}
					}).start();
				}
			});
		}
	}

	// 解析拍摄模式
	private void parseModeOptions(JSONObject response) {
		// Appends a mode template for each recognized option, in reply order; unknown and empty
		// options are skipped. Each call appends to the existing list.
		JSONArray options = response.optJSONArray("options");
		if (options != null && options.length() > 0) {
			for (int i = 0; i < options.length(); i++) {
				String option = options.optString(i);
				if (TextUtils.isEmpty(option))
					continue;
				if (option.equals("Video")) {
					captureModes.add(videoMode);
				}
				if (option.equals("Single")) {
					captureModes.add(photoMode);
				}
				if (option.equals("Burst")) {
					captureModes.add(burstMode);
				}
				if (option.equals("Timelapse")) {
					captureModes.add(timelapseMode);
				}
			}
		}

	}

	// 获取设备状态
	private HashMap<String, String> parseStatusMap(JSONObject response) {
		// Flattens a status reply into strings: four top-level fields, then the first key of each
		// object in the param array, e.g. [{"Interval":"0.5 s"}] adds Interval. A missing
		// top-level field becomes "" through optString, not null.
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("flow", response.optString("flow"));
		result.put("status", response.optString("status"));
		result.put("sd card", response.optString("sd card"));
		result.put("battery", response.optString("battery"));
		JSONArray params = response.optJSONArray("param");
		if (params != null) {
			int length = params.length();
			for (int i = 0; i < length; i++) {
				JSONObject param = params.optJSONObject(i);
				if (param != null) {
					if (param.length() > 0) {
						Iterator<String> keys = param.keys();
						if (keys.hasNext()) {

							String key = keys.next().toString();
							result.put(key, param.optString(key));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds a dialog with the upgrade version and description. Button id 0 logs a cancel; id 1
	 * logs an update and opens the firmware upgrade dialog.
	 */
	public void showFirmwareUpgrade() {
		firmwareDialog = new DialogHelper(
				this,
				String.format(
						getResources().getString(R.string.have_new_upgrade_firmware),
						new Object[] { FirmwareUpgradeManager.getInstance().getUpgradeInfo().version }),
				getResources().getString(R.string.firmware_new_function)
						+ "\n"
						+ FirmwareUpgradeManager.getInstance().getUpgradeInfo().desc,
				getResources().getString(R.string.upgade_camera_now), getResources().getString(
						R.string.update_next_time), true, true, new View.OnClickListener() {
					public void onClick(View paramAnonymousView) {
						firmwareDialog.dismiss();
						switch (paramAnonymousView.getId()) {
						case 0:
							HiKActionEvent.onEvent(S5CameraActivity.this, HiKActionEvent.ST_FIRMWARE_UPGRADE,
									"cancel");
							break;
						case 1:
							HiKActionEvent.onEvent(S5CameraActivity.this, HiKActionEvent.ST_FIRMWARE_UPGRADE,
									"update");
							CheckFirmWareUpgradeDialog.show2(S5CameraActivity.this);
							break;
						}
					}
				});
		firmwareDialog.show();
	}

	/**
	 * Sends 1539 and passes the reply text to FirmwareUpgradeManager; a ready upgrade sets
	 * upgradeStatus to 7 and shows the dialog, otherwise the upgrade flag is cleared.
	 */
	public void checkFirmwareUpdate() {
		new DeviceRequestTask(this, new DeviceRequest(1539, null,
				null, null), new ResponseListener() {
			@Override
			public void onResponse(JSONObject data) {
				if (data != null) {
					String versionStr = data.toString();
					FirmwareUpgradeManager.getInstance().parseDeviceVersionJson(versionStr);
					if (FirmwareUpgradeManager.getInstance().isFirmwareReady()) {
						FirmwareUpgradeManager.upgradeStatus = 7;
						showFirmwareUpgrade();
					} else {
						FirmwareUpgradeManager.getInstance().setUpgradeFlag(false);
					}
				}
			}

		}).start();
	}

	// 处理设备命令的返回结果
	public void handleResponse(final int msgId, final JSONObject response) {
		// Handles each device reply. A non-zero rval re-enables controls, maps -102, -101 and -103
		// to SD states error, full and no, and shows the toast via checkSdCard. Success is handled
		// on the UI thread by msgId.
		if (response == null) {
			return;
		}
		int rval = response.optInt("rval");
		if (rval != 0) {
			handler.sendEmptyMessage(7);
			if (rval == -102) {
				this.params.put("sd card", "error");
			} else if (rval == -101) {
				this.params.put("sd card", "full");
			} else if (rval == -103) {
				this.params.put("sd card", "no");
			}
			checkSdCard(null);
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {

				switch (msgId) {
				case 515:
					applyRecordingTime(response);
					break;
				case 1024:
					// Driving mode takes priority; if it matched, the activity is finishing and
					// the rest is skipped.
					if (!handleNotifyPowerOff(response)) {

						if (firstConnect) {
							firstConnect = false;
							HiKActionEvent.onEvent(S5CameraActivity.this, HiKActionEvent.ST_CONNECT,
									response == null ? "connectFailed" : "connectSuccess");
						}
						parseModeOptions(response);
						if (captureModes.size() > 0) {
							String flow = response.optString("current");
							if (!TextUtils.isEmpty(flow)) {
								params.put("flow", flow);

								// Unlocks touch swipes on the mode strip.
								if (!modesLoaded) {
									modesLoaded = true;
								}
								checkFirmwareUpdate();
								requestDeviceSettings();
								// modeLayout needs the modes before updateCaptureCodes reads its
								// selection.
								modeLayout.setModeInfo(captureModes);
								updateCaptureCodes();
								// 可直接 获取缩略图。
								Bitmap thumb = FileRepository.getInstance().getLatestThumbnail();
								if (thumb != null) {
									int thumbWidth = albumButton.getWidth();
									int thumbHeight = albumButton.getHeight();
									if (thumbWidth > 0 && thumbHeight > 0) {
										Bitmap thumbRealSize = Bitmap.createScaledBitmap(thumb,
												thumbWidth, thumbHeight, false);
										albumButton.setImageBitmap(thumbRealSize);
									}
									// The source bitmap is recycled after scaling; with a
									// zero-size button nothing is shown.
									thumb.recycle();

								} else {
									albumButton.setImageResource(R.drawable.thumbnail_normal);
								}
							}
						}
					}
					break;
				case 1025:
					// The whole map is replaced, so values stored locally, such as Temperature or
					// Driving Mode, remain only if the camera reports them again.
					params.clear();

					params = parseStatusMap(response);
					if (handleNotifyPowerOff(response)) {
						break;
					}

					updateParamsDisplay();

					// The first status after refreshPreview restores full capture state; later
					// ones only refresh Timelapse, whose icon depends on Timelapse Mode.
					if (!modeReady) {
						modeReady = true;
						applyCameraStatus();
					} else if ("Timelapse".equals(params.get("flow"))) {
						refreshCaptureMode();
					}
					break;
				case 1040:
					refreshCaptureMode();
					break;
				case 1072:
					// 开始录像
					captureState = 1;
					setCaptureIcon(R.drawable.btn_stop, false);
					captureButton.setEnabled(true);
					showRecordingOverlay();
					startTime = System.currentTimeMillis();
					break;
				case 1073: {// 停止录制视频
					setCaptureIcon(R.drawable.btn_recording, false);
					captureButton.setEnabled(true);
					updateAbility(response.optString("Video Ability"));
					captureState = 0;
					hideRecordingOverlay();
					handler.sendEmptyMessage(7);
					String path = response.optString("param");
					loadVideoThumbnail(path);
				}
					break;
				case 1075:
					if ("success".equals(response.optString("status"))) {
						clearCaptureFlow();
					}
					break;
				case 1088:
					// In PhotoTim mode the single-shot reply starts a timed series, so the button
					// turns into stop and the timer begins.
					if (params != null && "PhotoTim".equals(params.get("Photo Mode"))) {
						recordMsgId = 1121;
						captureButton.setEnabled(true);
						captureState = 3;
						setCaptureIcon(R.drawable.btn_stop, false);
						showRecordingOverlay();
						startTime = System.currentTimeMillis();
						break;
					}
					// An async reply skips the shutter animation and thumbnail here.
					if (!"yes".equals(response.optString("async"))) {
						playShutterAnimation();
						String msgthumb1 = response.optString("param");
						params.put("Photo Ability", response.optString("Photo Ability"));
						updateSdStatus();
						loadPhotoThumbnail(msgthumb1);
					}
					break;
				case 1120:
					// 开启延时拍摄
					captureButton.setEnabled(true);
					captureState = 3;
					setCaptureIcon(R.drawable.btn_stop, false);
					showRecordingOverlay();
					startTime = System.currentTimeMillis();
					break;
				// Mirrors onTimelapseComplete: timelapse video or PhotoTim take the first branch,
				// the Timelapse flow the second.
				case 1121: { // 停止延时
					captureState = 0;
					if (params != null
							&& ("Timelapse Video".equals(params.get("Record Mode")) || "PhotoTim"
									.equals(params.get("Photo Mode")))) {
						captureState = 0;
						hideRecordingOverlay();
						handler.sendEmptyMessage(7);
						String path = response.optString("param");
						if ("Timelapse Video".equals(params.get("Record Mode"))) {
							captureButton.setEnabled(true);
							setCaptureIcon(R.drawable.btn_recording, false);
							updateAbility(response.optString("Video Ability"));
							loadVideoThumbnail(path);
						} else if ("PhotoTim".equals(params.get("Photo Mode"))) {
							captureButton.setEnabled(true);
							setCaptureIcon(R.drawable.btn_cam, false);
							updateAbility(response.optString("Photo Ability"));
							loadPhotoThumbnail(path);
						}
					} else {
						int resId = "Video".equals(params.get("Timelapse Mode")) ? R.drawable.btn_timelapse_video
								: R.drawable.btn_timelapse_photo;
						setCaptureIcon(resId, false);
						hideRecordingOverlay();
						handler.sendEmptyMessage(7);

						if ("Video".equals(params.get("Timelapse Mode"))) {
							updateAbility(response.optString("Video Ability"));
						} else {
							updateAbility(response.optString("Photo Ability"));
						}
						String path = response.optString("param");
						if ("Photo".equals(params.get("Timelapse Mode"))) {
							loadPhotoThumbnail(path);
						} else {
							loadVideoThumbnail(path);
						}
					}
				}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Shows the highlight-marked animation after a successful 1075.
	 */
	private void clearCaptureFlow() {
		captureFlowLayout.showHighlightSuccess();
	}

	/**
	 * 7 and 8 enable and disable controls, 2 ticks the timer matching captureState, 11 restores
	 * the power button.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 7:
			setControlsEnabled(true);
			break;
		case 8:
			setControlsEnabled(false);
			break;
		case 2:
			if (this.captureState == 1) {
				updateTimelapseTimer();
			} else if (this.captureState == 3) {
				updateTimelapsePhotoTimer();
			}
			break;
		case 11:
			shutdownButton.setEnabled(true);
			break;
		}
	}

	/**
	 * Applies an SD card change. Removal and error stop the overlay and unlock controls; insertion
	 * re-reads status. The mode icon is refreshed for every call.
	 */
	@Override
	public void onSdcardParam(String sdcardStatus) {
		if (!TextUtils.isEmpty(sdcardStatus) && this.params != null) {
			if (sdcardStatus.equals("remove")) {
				hideRecordingOverlay();
				handler.sendEmptyMessage(7);
				params.put("sd card", "no");
				setStatusText(R.drawable.sd_card_1, Integer.valueOf(R.string.camera_sdcard_removed));
			} else if (sdcardStatus.equals("insert")) {
				params.put("sd card", "nomal");
				setStatusText(R.drawable.sd_card, "");
				refreshStatus();
			} else if (sdcardStatus.equals("full")) {
				params.put("sd card", "full");
				setStatusText(R.drawable.sd_card, Integer.valueOf(R.string.camera_sdcard_is_full));
			} else if (sdcardStatus.equals("error")) {
				hideRecordingOverlay();
				handler.sendEmptyMessage(7);
				params.put("sd card", "error");
				setStatusText(R.drawable.sd_card_1, Integer.valueOf(R.string.camera_sdcard_have_error));
			}
		}
		refreshCaptureMode();
	}

	/**
	 * Dispatches pushed camera notifications by type on the UI thread and returns false at once.
	 */
	@Override
	protected boolean onNotifyReceived(final JSONObject response) {
		runOnUiThread(new Runnable() {
			public void run() {// 在主线程执行
				volumeHintView.setVisibility(View.GONE);
				String type = response.optString("type");
				if (type.equals("Notify_Burst_Complete")) {
					onBurstComplete(response);
				} else if (type.equals("Notify_Burst_Start")) {
					handler.sendEmptyMessage(8);
					captureButton.setEnabled(false);
				} else if (type.equals("Notify_Video_Start")) {
					// A start already handled by the 1072 reply is ignored so the timer is not
					// reset.
					if (captureState != 1) {
						onVideoStart(response);
					} else {
						return;
					}
				} else if (type.equals("Notify_Video_Complete")) {
					onVideoComplete(response);
				} else if (type.equals("Notify_Single_Start")) {
					onSingleShotStarted();
				} else if (type.equals("Notify_Single_Complete")) {
					onSinglePhotoComplete(response);
				} else if (type.equals("Notify_Timelapse_Start")) {
					try {
						String flag = response.getString("param");
						// Stored before onTimelapseStarted so the overlay chooses video or photo.
						params.put("Timelapse Mode", flag);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onTimelapseStarted();
				} else if (type.equals("Notify_Timelapse_Complete")) {
					onTimelapseComplete(response);
				} else if (type.equals("Notify_Switch_Mode")) {
					String mode = response.optString("param");
					if (TextUtils.isEmpty(mode)) {
						return;
					}
					// The camera entered driving mode: flag it so onDestroy keeps the connection,
					// then hand over to the car recorder screen.
					if ("Driving Enter".equals(mode)) {
						params.put("Driving Mode", "Yes");
						Intent intent = new Intent(S5CameraActivity.this,
								CarVRCameraActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
						return;
					}
					params.put("flow", mode);
					forceSwitchMode(mode);
				} else if (type.equals("Notify_Shutter_Modify")) {
					refreshStatus();
				} else if (type.equals("Notify_Battery_Level")) {
					String battery = response.optString("param");
					if (!TextUtils.isEmpty(battery)) {
						updateBattery(battery);
					}
				} else if (type.equals("Notify_Serious_Warning")) {
					// Only Temperature High is acted on; it shows the warning dialog.
					if ("Temperature High".equals(response.optString("param"))) {
						params.put("Temperature", "High");
						updateTemperatureWarning();
					}
				} else if (type.equals("Notify_Usb_Adaptor")) {
					String value = response.optString("param");
					updateBattery(value);
				} else if (type.equals("Notify_Usb_Pc")) {
					if (shutdownController != null) {
						shutdownController.showUsbPcMode();
					}
				} else if (type.equals("Notify_Usb_None")) {
					String value = response.optString("param");
					updateBattery(value);
					if (shutdownController != null) {
						shutdownController.hideOverlay();
					}
				} else if (type.equals("Notify_Setup_Modify")) {
					refreshStatus();
				}
			}
		});
		return false;
	}

	/**
	 * Returns false without using the data.
	 */
	@Override
	protected boolean onDataReceived(JSONObject arg0, int arg1, int arg2) {
		return false;
	}

	@Override
	protected boolean onStatusChanged(int status) {
		// Status 0 with a DeviceSession client hides the power controller's waiting overlay on the
		// UI thread.
		if (status == 0) {
			if (DomorApplication.getInstance().deviceClient != null
					&& (DomorApplication.getInstance().deviceClient instanceof DeviceSession)) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (shutdownController != null) {
							shutdownController.hideWaiting();
						}
					}
				});
			}
		}
		return super.onStatusChanged(status);
	}

	/**
	 * Tapping the current mode does nothing; another in range goes through switchMode.
	 */
	@Override
	public void onModeClicked(int index) {
		// 执行模式切换
		if (index < this.captureModes.size()) {
			CaptureModeLayout.ModeInfo info = this.captureModes.get(index);
			if (this.params.get("flow").equals(info.key)) {
				return;
			}

			switchMode(info.key);
		}
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.s5camera);
	}

	@Override
	public void showNoSdcardDialog() {
	}

	/**
	 * Live RTSP stream URL; DeviceUtils.cameraHost resolves the host from the given default.
	 */
	@Override
	public String getStreamUrl() {
		return "rtsp://" + DeviceUtils.cameraHost("10.15.12.1") + "/live";
	}

	/**
	 * Reconnects the session, if any, before refreshing the preview.
	 */
	@Override
	public void onDeviceReady() {
		if (deviceSession != null) {
			deviceSession.reconnect();
		}
		refreshPreview();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes taps: album (SD must pass checkSdCard), capture by selected mode, settings, close,
	 * quick settings, highlight and power off.
	 */
	@Override
	public void onClick(View v) {
		if (v == this.albumButton) {
			if (checkSdCard(v)) {
				Intent intent = new Intent(this, CameraAlbum.class);
				intent.putExtra("album-online", true);
				startActivity(intent);
			}

		} else if (v == this.captureButton) {
			if (this.captureModes == null || this.captureModes.size() <= 0) {
				return;
			}
			int mode = modeLayout.getSelected();
			triggerCapture(captureModes.get(mode).key);
		} else if (v == this.settingButton) {
			MobclickAgent.onEvent(this, HiKActionEvent.ST_SETTING);
			startActivity(new Intent(this, S5SettingActivity.class));
		} else if (v == this.closeButton) {
			finish();
		} else {
			if (v == this.paramsLayout || v == this.moreSettingsButton) {
				MobclickAgent.onEvent(this, HiKActionEvent.ST_MORE_SETTING);
				Log.d("S5CameraActivity", "v = more settings " + " capture mode = "
						+ (String) params.get("flow"));

				// Re-reading status on dismiss shows any setting changed in the dialog.
				QuickSettingDialog.create(this, params.get("flow")).setOnDismissListener(
						new DialogInterface.OnDismissListener() {

							public void onDismiss(DialogInterface dialog) {
								refreshStatus();
							}
						});

			} else if (v == this.highLightButton) {
				onHighLightClicked();
			} else if (v == this.shutdownButton) {
				// The power button is locked for 5 s so repeated taps do not send more power-off
				// requests.
				disablePowerOffTemporarily();
				this.shutdownController.powerOff();
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The power controller wraps the shutdown layout of the content view.
		this.shutdownController = new PowerStateController(this,
				(RelativeLayout) findViewById(R.id.shutdown_layout));
		loadSettingLabels();
		deviceSession = (DeviceSession) DomorApplication.getInstance().deviceClient;
		// Priority 1 sample later played by playShutterAnimation.
		this.shutterSound.load(this,
				// 快门声音文件
				R.raw.camera_click, 1);
		layoutInflater = LayoutInflater.from(this);
		bindViews();
	}

	@Override
	public void onDestroy() {
		// Marks the screen stopped, cancels timer ticks and frees the sound pool before releasing
		// the connection.
		this.isDestroyed = true;
		this.shutdownController.setStopped(this.isDestroyed);
		this.handler.removeMessages(2);
		this.shutterSound.release();
		if (this.liveLoadingIcon.getVisibility() == View.VISIBLE) {
			this.liveLoadingIcon.clearAnimation();
			this.liveLoadingIcon.setVisibility(View.GONE);
		}
		// The device connection is closed unless driving mode is Yes, in which case the car
		// recorder screen keeps it.
		if ((this.params == null) || (!this.params.containsKey("Driving Mode"))
				|| (!"Yes".equalsIgnoreCase((String) this.params.get("Driving Mode")))) {
			if (DomorApplication.getInstance().deviceClient != null) {
				DomorApplication.getInstance().deviceClient.disconnect();
			}
		}
		super.onDestroy();
	}

	public void onEvent(CloseEvent event) {
		if (event.finish) {
			finish();
		}
	}

	/**
	 * After a format the album shows the default thumbnail image.
	 */
	public void onEvent(CameraFormateEvent event) {
		this.albumButton.setImageResource(R.drawable.btn_thumbnails);
	}

	/**
	 * Power off: lock the button, stop playback and let the controller watch for shutdown.
	 */
	public void onEventMainThread(PowerOffEvent event) {
		if (event.powerOff) {
			disablePowerOffTemporarily();
			stopPlay();
			this.shutdownController.startMonitoring();
		}
	}

	/**
	 * Playable statuses (idle, normal, start, resume, restart) with a ready surface start playback
	 * once, with restart delayed 200 ms. Other statuses show a progress or busy overlay chosen
	 * from the event's request id.
	 */
	public void onEventMainThread(PreviewEvent event) {
		String previewStatus = event.status.trim();
		this.captureFlowLayout.hide();
		if (!TextUtils.isEmpty(event.status)) {
			this.previewState = event.status;
			if (((previewStatus.equals("idle")) || (previewStatus.equals("normal"))
					|| (previewStatus.equals("start")) || (previewStatus.equals("resume")) || (previewStatus
						.equals("restart"))) && (this.surfaceReady)) {
				if (previewStatus.equals("restart")) {
					this.handler.postDelayed(new Runnable() {
						public void run() {
							restartPlayback();
						}
					}, 200L);
				} else if (!this.playPending) {
					startPlay();
				}
				// Marks playback requested so later playable events do not call startPlay again.
				this.playPending = true;
			} else {
				Logger.info("S5CameraActivity", "PREVIEW = " + previewStatus);
				if (!TextUtils.isEmpty(previewStatus) && !previewStatus.equals("normal")
						&& !previewStatus.equals("idle")) {
					if (previewStatus.equals("nosupport")) {
						showCaptureProgress(event.response, event.msgId);
					} else if (previewStatus.equals("hide")) {
						showBusyTip(event.response, event.msgId);
					} else if (previewStatus.equals("resume")) {
						this.captureFlowLayout.hide();
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mode stays null when no modes are loaded; triggerCapture then does nothing.
		String mode = null;
		if (this.captureModes != null && this.captureModes.size() > 0) {
			int index = modeLayout.getSelected();
			mode = captureModes.get(index).key;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Either volume key triggers capture while the capture button is enabled; both keys
			// are consumed, so the volume does not change on this screen.
			if (this.captureButton.isEnabled()) {
				triggerCapture(mode);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (this.captureButton.isEnabled()) {
				triggerCapture(mode);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the control bar and top bar are consumed here so they do not reach the views
		// behind them.
		if (v == controlBar || v == topLayout) {
			return true;
		}
		// Also consumed when the mode strip is hidden or modes are not yet loaded.
		if (modeLayout.getVisibility() != View.VISIBLE||!modesLoaded) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			touchDownX = event.getX();
			pressedIndex = modeLayout.getSelected();
			swipeIndex=pressedIndex;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			touchMoveX = event.getX();
			// E.g. down at index 2, then a 40 dp drag right passes the 30 dp threshold and
			// switches to index 1; later moves in this gesture are ignored.
			if (Math.abs(touchMoveX - touchDownX) > swipeThresholdPx) {
				if ((touchMoveX - touchDownX) > 0) { // 向右滑动

					if (pressedIndex == swipeIndex && pressedIndex != 0) {
						swipeIndex = pressedIndex - 1;
						switchMode(captureModes.get(swipeIndex).key);
					}
				}

				else {// 向左滑动
					if (pressedIndex == swipeIndex && pressedIndex != captureModes.size() - 1) {
						swipeIndex = pressedIndex + 1;
						switchMode(captureModes.get(swipeIndex).key);
					}

				}
			}
		}
		}
		// Returns false so the touched view still handles the event.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Same swipe logic as onTouch for touches that reach the activity itself.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			touchDownX = event.getX();
			pressedIndex = modeLayout.getSelected();
			swipeIndex=pressedIndex;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (modeLayout.getVisibility() == View.VISIBLE&&modesLoaded) {
				touchMoveX = event.getX();

				if (Math.abs(touchMoveX - touchDownX) > swipeThresholdPx) {
					if ((touchMoveX - touchDownX) > 0) { // 向右滑动

						if (pressedIndex == swipeIndex && pressedIndex != 0) {
							swipeIndex = pressedIndex - 1;
							switchMode(captureModes.get(swipeIndex).key);
						}
					}

					else {// 向左滑动
						if (pressedIndex == swipeIndex && pressedIndex != captureModes.size() - 1) {
							swipeIndex = pressedIndex + 1;
							switchMode(captureModes.get(swipeIndex).key);
						}

					}
				}
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Surface is screen width at 16:9, frame is 4:3 plus the parameter bar. E.g. width 1080 gives
	 * a 607 px surface and an 810 px frame plus the bar.
	 */
	@Override
	protected void adjustSurfaceSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ViewGroup.LayoutParams surfaceParams = this.surfaceView.getLayoutParams();
		surfaceParams.width = metrics.widthPixels;
		surfaceParams.height = (int) (metrics.widthPixels * 9f / 16f);
		this.surfaceView.setLayoutParams(surfaceParams);
		this.surfaceView.invalidate();
		this.surfaceView.requestLayout();

		ViewGroup.LayoutParams layoutParams = this.videoFrame.getLayoutParams();
		layoutParams.width = metrics.widthPixels;
		layoutParams.height = (int) (metrics.widthPixels * 3f / 4f) + getResources().getDimensionPixelSize(R.dimen.camera_params_layout_height);
		this.videoFrame.setLayoutParams(layoutParams);
		this.videoFrame.invalidate();
		this.videoFrame.requestLayout();
	}

	protected void bindViews() {

		this.rootLayout = (RelativeLayout) findViewById(R.id.root_view);
		this.captureFlowLayout = ((CaptureFlowAnimationLayout) findViewById(R.id.high_light_success_layout));
		this.paramText = ((TextView) findViewById(R.id.camera_param_text));
		this.modelIcon = ((ImageView) findViewById(R.id.camera_model_img));
		this.nightModelIcon = ((ImageView) findViewById(R.id.camera_night_model_img));
		this.distortionModelIcon = ((ImageView) findViewById(R.id.camera_distortion_model_img));
		this.pModelIcon = ((ImageView) findViewById(R.id.camera_p_model_img));
		this.moreSettingsButton = ((ImageView) findViewById(R.id.img_more_settings));
		this.paramsLayout = (RelativeLayout) findViewById(R.id.camera_params_layout);

		this.assureButton = findViewById(R.id.assureBtn);
		this.volumeHintView = findViewById(R.id.volumnPickPhotoHint);
		// The hint is shown only when preferences ask for it; its OK button hides it.
		if (SharedPreferencesUtils.shouldShowVolumeHint(this)) {
			this.volumeHintView.setVisibility(View.VISIBLE);
			this.assureButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					volumeHintView.setVisibility(View.GONE);
				}
			});
		}

		// 时间的初始化
		this.elapsedDate = new Date();
		this.timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		this.modeLayout = (CaptureModeLayout) findViewById(R.id.panel_mode);
		// 相册按钮
		this.albumButton = ((CircleImageView) findViewById(R.id.btn_album));
		this.captureButton = ((ImageView) findViewById(R.id.btn_capture));
		this.settingButton = ((CircleImageView) findViewById(R.id.btn_setting));
		this.highLightButton = ((CircleImageView) findViewById(R.id.btn_high_light));
		this.controlBar = findViewById(R.id.camera_control_bar);
		this.sdcardStatusText = ((TextView) findViewById(R.id.sdcard_status_info));
		this.batteryIcon = ((ImageView) findViewById(R.id.image_battery_icon));
		this.sdcardStatusIcon = ((ImageView) findViewById(R.id.image_sdcard_status));
		this.thermometerIcon = ((ImageView) findViewById(R.id.image_thermometer));
		this.liveLoadingIcon = ((ImageView) findViewById(R.id.btn_live_loading));
		this.closeButton = ((ImageView) findViewById(R.id.image_close));
		this.shutdownButton = ((ImageView) findViewById(R.id.image_shutdown));
		this.topLayout = (RelativeLayout) findViewById(R.id.top_layout);

		this.topLayout.setOnTouchListener(this);
		this.closeButton.setOnClickListener(this);
		this.shutdownButton.setOnClickListener(this);
		this.controlBar.setOnTouchListener(this);
		this.albumButton.setOnClickListener(this);
		this.captureButton.setOnClickListener(this);
		this.settingButton.setOnClickListener(this);
		this.highLightButton.setOnClickListener(this);
		this.moreSettingsButton.setOnClickListener(this);
		this.paramsLayout.setClickable(true);
		this.paramsLayout.setOnClickListener(this);
		// 时间格式初始化,设置时区
		this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		// Swipes on the preview and mode strip go to onTouch.
		this.surfaceView.setOnTouchListener(this);
		this.modeLayout.setOnTouchListener(this);
		this.modeLayout.setOnModeClickedListener(this);
		this.recordingIcon = (ImageView) findViewById(R.id.image_recording);

	}

	/**
	 * Resets modeReady so the next status restores full state. Runs only while the camera is
	 * powered on. With modes known it re-requests settings and shows the latest thumbnail;
	 * otherwise it asks for device info first.
	 */
	public void refreshPreview() {
		this.modeReady = false;
		if (this.shutdownController.powerOn) {
			if (this.captureModes != null && this.captureModes.size() > 0) {

				updateCaptureCodes();
				requestDeviceSettings();
				// 可直接 获取缩略图。
				Bitmap thumb = FileRepository.getInstance().getLatestThumbnail();
				if (thumb != null) {
					int thumbWidth = albumButton.getWidth();
					int thumbHeight = albumButton.getHeight();
					if (thumbWidth > 0 && thumbHeight > 0) {
						Bitmap thumbRealSize = Bitmap.createScaledBitmap(thumb,
								thumbWidth, thumbHeight, false);
						albumButton.setImageBitmap(thumbRealSize);
					}
					thumb.recycle();

				} else {
					albumButton.setImageResource(R.drawable.thumbnail_normal);
				}

			} else {
				requestCameraInfo();
			}
		}
	}

	/**
	 * Same as refreshPreview.
	 */
	public void reloadPreview() {
		refreshPreview();
	}

	/**
	 * Error, no card and full show their states. A normal card shows remaining capacity for the
	 * flow: photo count for Single, Burst and timelapse photo, formatted seconds for Video and
	 * timelapse video.
	 */
	public void updateSdStatus() {
		String mode = params.get("flow");
		String sdcardStatus = this.params.get("sd card");
		if (sdcardStatus.equals("error")) {
			setStatusText(R.drawable.sd_card_1, Integer.valueOf(R.string.camera_sdcard_have_error));
		} else if (sdcardStatus.equals("no")) {
			setStatusText(R.drawable.sd_card_1, Integer.valueOf(R.string.camera_sdcard_removed));
		} else if (sdcardStatus.equals("full")) {
			setStatusText(R.drawable.sd_card, Integer.valueOf(R.string.camera_sdcard_is_full));
		} else {
			setStatusText(R.drawable.sd_card, "");
			if ("Single".equals(mode)) {
				this.sdcardStatusText.setText(String.format(
						getResources().getString(R.string.ability_photo_time),
						params.get("Photo Ability")));
			} else if ("Video".equals(mode)) {
				// Video Ability is in seconds, scaled to milliseconds for formatting.
				this.elapsedDate.setTime(Long.valueOf(params.get("Video Ability")).longValue() * 1000);
				this.sdcardStatusText.setText(String.format(
						getResources().getString(R.string.ability_video_time),
						Util.formatTime(this.elapsedDate.getTime())));
			} else if ("Burst".equals(mode)) {
				this.sdcardStatusText.setText(String.format(
						getResources().getString(R.string.ability_photo_time),
						params.get("Photo Ability")));
			} else if ("Timelapse".equals(mode)) {
				if ("Video".equals(params.get("Timelapse Mode"))) {
					this.elapsedDate.setTime(Long.valueOf(params.get("Video Ability")).longValue() * 1000);
					this.sdcardStatusText.setText(String.format(getResources()
							.getString(R.string.ability_video_time),
							Util.formatTime(this.elapsedDate.getTime())));
				} else if ("Photo".equals(params.get("Timelapse Mode"))) {
					this.sdcardStatusText.setText(String.format(getResources()
							.getString(R.string.ability_photo_time),
							params.get("Photo Ability")));
				}

			}

		}
	}

	// 拍摄录制时在画面下方显示计时层
	public void showRecordingOverlay() {
		// Replaces any previous overlay with one matching the capture below the video frame. It
		// rebinds the timer's text and icon fields to the new views, sets startTime, and starts
		// the tick. Timelapse video and PhotoTim recording use the timelapse layout, plain video
		// the recording layout, and state 3 the timelapse layout; other states add nothing.
		int marginVertical = Util.dpToPx(this, 20.0F);
		hideRecordingOverlay();
		if ((this.captureState == 1) && this.params != null
				&& (("Timelapse Video".equals(this.params.get("Record Mode"))) || ("PhotoTim"
						.equals(this.params.get("Photo Mode"))))) {
			// 录制延时视频
			this.statusOverlay = this.layoutInflater.inflate(R.layout.timelapse_status, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.video_frame);
			layoutParams.topMargin = marginVertical;
			this.workingTimeText = ((TextView) this.statusOverlay
					.findViewById(R.id.text_working_time));
			this.videoTimeText = ((TextView) this.statusOverlay
					.findViewById(R.id.text_video_time));
			this.recordingIcon = ((ImageView) this.statusOverlay
					.findViewById(R.id.image_time_lapse));
			// Shooting Time, in seconds, backdates the timer for a capture that was already
			// running.
			if (this.params.get("Shooting Time") != null) {
				this.startTime = (System.currentTimeMillis() - Long.valueOf(
						this.params.get("Shooting Time")).longValue() * 1000L);
			} else {
				this.startTime = System.currentTimeMillis();
			}
			if (!"Timelapse Video".equals(this.params.get("Record Mode"))) {
				this.videoTimeText.setVisibility(View.GONE);
				this.recordingIcon.setVisibility(View.GONE);
			}
			if (!"Timelapse Video".equals(this.params.get("Record Mode"))) {
				this.videoTimeText.setVisibility(View.GONE);
				this.recordingIcon.setVisibility(View.GONE);
			}
			// Message 2 starts the timer loop that updates this overlay every 500 ms.
			this.rootLayout.addView(this.statusOverlay, layoutParams);
			this.handler.sendEmptyMessage(2);
		} else if (this.captureState == 1) {
			this.statusOverlay = this.layoutInflater.inflate(R.layout.recording_status, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.video_frame);
			layoutParams.topMargin = marginVertical;
			this.workingTimeText = ((TextView) this.statusOverlay
					.findViewById(R.id.text_recording_time));
			this.recordingIcon = ((ImageView) this.statusOverlay
					.findViewById(R.id.image_recording));
			this.rootLayout.addView(this.statusOverlay, layoutParams);
			this.handler.sendEmptyMessage(2);
		} else if (this.captureState == 3) { // 延时拍照录像
			this.statusOverlay = this.layoutInflater.inflate(R.layout.timelapse_status, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.video_frame);
			layoutParams.topMargin = marginVertical;
			this.workingTimeText = ((TextView) this.statusOverlay
					.findViewById(R.id.text_working_time));
			this.videoTimeText = ((TextView) this.statusOverlay
					.findViewById(R.id.text_video_time));
			this.recordingIcon = ((ImageView) this.statusOverlay
					.findViewById(R.id.image_time_lapse));
			// Timelapse Mode other than Video hides the output-length text and blink icon.
			String ver = this.params.get("Timelapse Mode");
			if (this.params.get("Shooting Time") != null) {
				this.startTime = (System.currentTimeMillis() - Long.valueOf(
						this.params.get("Shooting Time")).longValue() * 1000L);
			} else {
				this.startTime = System.currentTimeMillis();
			}
			if (!"Video".equals(ver)) {
				this.videoTimeText.setVisibility(View.GONE);
				this.recordingIcon.setVisibility(View.GONE);
			}
			if (!"Video".equals(ver)) {
				this.videoTimeText.setVisibility(View.GONE);
				this.recordingIcon.setVisibility(View.GONE);
			}
			this.rootLayout.addView(this.statusOverlay, layoutParams);
			this.handler.sendEmptyMessage(2);
		}
	}

	// 移除录制状态层并停止计时
	public void hideRecordingOverlay() {
		// Removing pending 2 messages ends the timer loop, since each tick schedules the next.
		if (this.statusOverlay != null) {
			this.rootLayout.removeView(this.statusOverlay);
			this.statusOverlay = null;
		}
		this.handler.removeMessages(2);
	}

	/**
	 * Holds the target view and icon for the first half of a flip; when it ends it posts the
	 * second half, so the icon changes while edge-on.
	 */
	private final class ImageFlipOutListener implements Animation.AnimationListener {
		private final ImageView view;
		private int iconRes;

		private ImageFlipOutListener(ImageView view, int iconRes) {
			this.view = view;
			this.iconRes = iconRes;
		}

		public void onAnimationEnd(Animation animation) {
			view.post(new ImageFlipInRunnable(view,iconRes));
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Second half of the flip: sets the new icon and rotates from 90 degrees back to 0 over 300
	 * ms, keeping the final state.
	 */
	private final class ImageFlipInRunnable implements Runnable {

		private ImageView view;
		private int iconRes;

		public ImageFlipInRunnable(ImageView view, int iconRes) {
			this.view = view;
			this.iconRes = iconRes;
		}

		public void run() {
			float centerX = this.view.getWidth() / 2.0F;
			float centerY = this.view.getHeight() / 2.0F;
			this.view.setImageResource(iconRes);
			FlipAnimation flipIn = new FlipAnimation(90.0F, 0.0F, centerX, centerY, 310.0F, false);
			flipIn.setDuration(300L);
			flipIn.setFillAfter(true);
			flipIn.setInterpolator(new DecelerateInterpolator());
			view.startAnimation(flipIn);
		}
	}
}
