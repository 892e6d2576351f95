/*
 * Drives a connected camera from the phone: it shows the live preview supplied by
 * BasePlayerActivity, offers four capture modes by tap or swipe, starts and stops captures, and
 * mirrors what the device reports. User actions send numbered commands in one of two ways:
 * fire-and-forget through sendCommand, or from background AsyncTasks through sendCommandAndWait,
 * which blocks on waitObject until onDataReceived signals the reply. Replies, and device notices
 * arriving in onNotifyReceived, update the shared DomorApplication settings map, captureState and
 * recordStartTime. They reach the views through handler messages or runOnUiThread. On
 * onDeviceReady, refreshParameterTitle picks the command ids for the selected mode and
 * connectCamera reads the device state, after which syncCaptureUi restores the matching screen.
 */
package com.oblatix.sports.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.SharedPreferencesUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.widget.SingleSettingDialog;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.CameraFormateEvent;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.CircleImageView;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.FlipAnimation;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera screen on top of BasePlayerActivity, whose inherited members used here include
 * surfaceView, handler, app, sendCommand and the reply callbacks overridden below.
 */
public class CameraActivity extends BasePlayerActivity
		implements
			View.OnClickListener,
			View.OnTouchListener,
			CaptureModeLayout.ModeClickListener {

	/**
	 * The status view currently attached to rootLayout, or null. showStatusView inflates a new one
	 * for recording or time-lapse and first removes the old one through hideStatusView, so at most
	 * one is attached.
	 */
	public View statusView;
	/**
	 * Horizontal drag distance in pixels, converted from 30 dp, that a move must exceed before a
	 * swipe switches the capture mode.
	 */
	private final int touchSlop;
	private TextView timelapseModeText;
	private long recordStartTime;
	/**
	 * Command ids sent to start and stop a capture. refreshParameterTitle sets them from the
	 * selected mode; single-photo mode gets a stop id of 0, since onCaptureClicked only ever sends
	 * its start id.
	 */
	private int startCommand;
	private int stopCommand;
	protected volatile boolean destroyed2 = false;
	/**
	 * Shared between the background task that sends a command and onDataReceived, which signals it
	 * when a reply to an awaited command arrives; sendCommandAndWait resets it before every send.
	 */
	private WaitObject waitObject = new WaitObject();
	/**
	 * Result read by sendCommandAndWait after a signal. onDataReceived runs its handlers only for
	 * a zero error code and stores that zero here.
	 */
	private volatile int lastResult2 = 0;
	// 0: idle, 1: recording, 3: time lapse
	private volatile int captureState = 0;
	private int batteryLevel = 0;
	/**
	 * True until the first connectCamera run finishes; only that run asks for the firmware version
	 * and records the connect success or failure event.
	 */
	private boolean firstConnect = true;
	/**
	 * Remaining-capacity text from the last ability reply: a raw value for photo ability, or a
	 * duration formatted from seconds for video ability. It is read on the handler when the SD
	 * card status text is set.
	 */
	private String abilityText = "0";
	private DialogHelper upgradeDialog;
	/**
	 * Delay in ms, 1800 from the constructor, before message 9 hides the cover frame after
	 * updateCoverFrame(8).
	 */
	private long statusHideDelay;
	private TextView sdcardStatusText;
	private ImageView sdcardStatusIcon;
	private ImageView batteryIcon;
	private LayoutInflater layoutInflater;
	private SingleSettingDialog modeDialog;
	/**
	 * Option values from the last reply to command 9, cleared and refilled on each reply and
	 * handed to the option dialog.
	 */
	private ArrayList<String> optionList;
	/**
	 * Ordered from lowest to highest. updateBatteryIcon picks index 0 for a level up to 10,
	 * indexes 1, 2 and 3 for levels up to 35, 60 and 85, and index 4 above 85.
	 */
	private static final int[] batteryIcons = new int[]{
			R.drawable.battery_00,
			R.drawable.battery_01,
			R.drawable.battery_02,
			R.drawable.battery_03,
			R.drawable.battery_04};// 电池图标

	private RelativeLayout rootLayout = null; // 显示所有内容的根布局
	private View controlBar;

	private TextView recordingTimeText;
	private CaptureModeLayout modeLayout;
	private CircleImageView albumButton;
	private ImageView captureButton;
	private CircleImageView settingButton;
	private ImageView liveLoadingView;
	private RelativeLayout topLayout;

	private ImageView recordingIcon, waitingAnimView; // 录像时的红点动画图片
	private TextView videoTimeText; // 录像时录像时间对应的已录制视频的时间
	private TextView parameterTitle; // 参数名称栏
	private ImageView closeButton;
	private RelativeLayout animationLayout;
	private TextView cannotPreviewText; // 不能预览的提示

	/**
	 * Shared by updateRecordingTime and updateTimelapseTimer, which set timeDate to an elapsed
	 * time in ms and format it as HH:mm:ss.
	 */
	private Date timeDate;
	private SimpleDateFormat timeFormat;
	private View coverFrame;
	private ArrayList<CaptureModeLayout.ModeInfo> captureModes = new ArrayList<CaptureModeLayout.ModeInfo>(); // 摄像模式描述符
	/**
	 * Set when selectModeAsync finishes and cleared by the next vf_start notice.
	 */
	private volatile boolean modeChangePending = false;
	/**
	 * Swipe state. touchDownX and touchStartIndex are captured on ACTION_DOWN, and
	 * touchCurrentIndex moves one step away from the start at most once per gesture.
	 */
	private int touchStartIndex;
	private float touchDownX;
	private int touchCurrentIndex;

	private float touchX;
	private SoundPool soundPool;

	/**
	 * Runs on each message 2 while in time-lapse (captureState 3), and only on firmware V3 or
	 * later. The photo interval in seconds comes from Timelapse_Photo and defaults to 1 when
	 * unset. A value that is not a number, or is 0 or less, makes it return silently. Any early
	 * return also skips the reschedule at the end, so ticking stops until showStatusView sends
	 * message 2 again.
	 */
	private void updateTimelapseTimer() {
		if (!isFirmwareAtLeastV3()) {
			return;
		}
		long timelapseTime = System.currentTimeMillis() - recordStartTime;
		float timelapseInterval = 1.0f;
		String s = DomorApplication.getInstance().settings.get("Timelapse_Photo");
		try {
			if (s != null) {
				timelapseInterval = Float.parseFloat(s);
			}
		} catch (NumberFormatException ex) {
			return;
		}
		if (timelapseInterval <= 0) {
			return;
		}
		String timelapseMode = DomorApplication.getInstance().settings.get("Timelapse_Mode");
		// Whole seconds since recordStartTime. Photo time-lapse shows a photo count: for example
		// 65 s elapsed at a 5 s interval shows 13.
		int currentSecond = (int) (timelapseTime / 1000);
		if ("Photo_Timelapse".equals(timelapseMode)) {
			String count = String.format(getString(R.string.timelapse_photo_count),
					(int) (currentSecond / timelapseInterval));
			recordingTimeText.setText(count);
		} else if ("Video_Timelapse".equals(timelapseMode)) {
			// Flips the icon's visibility on each tick that falls in an even second; ticks come
			// every 500 ms.
			if (currentSecond % 2 == 0) {
				if (recordingIcon.getVisibility() == View.VISIBLE) {
					recordingIcon.setVisibility(View.INVISIBLE);
				} else {
					recordingIcon.setVisibility(View.VISIBLE);
				}
			}
			timeDate.setTime(timelapseTime);
			String actualTime = timeFormat.format(timeDate);
			recordingTimeText.setText(actualTime);

			// Length of the resulting video is the elapsed ms divided by the interval and by 30.
			// For example 60000 ms at a 2 s interval gives 1000 ms, shown as 00:00:01.
			timeDate.setTime((long) (timelapseTime / timelapseInterval / 30));
			String videoTime = timeFormat.format(timeDate);
			videoTimeText.setText(videoTime);
		}
		// Reschedules itself every 500 ms until captureState returns to 0 or hideStatusView
		// removes the pending message.
		if (captureState != 0) {
			handler.sendEmptyMessageDelayed(2, 500);
		}
	}

	/**
	 * Picks the start and stop command ids for the selected mode and shows that mode's current
	 * setting as the parameter title. It must run after every mode selection, otherwise the
	 * capture button sends the previous mode's commands.
	 */
	private void refreshParameterTitle() {
		int index = modeLayout.getSelected();
		String mode = captureModes.get(index).key;
		String params = "";
		if ("video".equals(mode)) {
			startCommand = 513;
			stopCommand = 514;
			params = DomorApplication.getInstance().settings.get("Video_Resolution");
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("burst".equals(mode)) {
			startCommand = 769;
			stopCommand = 770;
			params = DomorApplication.getInstance().settings.get("Burst_Rate");
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("precise".equals(mode)) {
			startCommand = 769;
			stopCommand = 0;
			params = DomorApplication.getInstance().settings.get("Photo_Size");
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		} else if ("precise_cont".equals(mode)) {
			startCommand = 769;
			stopCommand = 770;
			params = DomorApplication.getInstance().settings.get("Timelapse_Photo");
			sdcardStatusText.setVisibility(View.VISIBLE);
			sdcardStatusIcon.setVisibility(View.VISIBLE);
		}
		// A setting value found in DomorApplication.optionLabels is shown by its label and any
		// other value is shown raw; an unset setting clears the title.
		if (params != null) {
			if (DomorApplication.optionLabels.containsKey(params)) {
				parameterTitle.setText(DomorApplication.optionLabels.get(params));
			} else {
				parameterTitle.setText(params);
			}
		} else {
			parameterTitle.setText("");
		}
	}

	/**
	 * Asks the device for the Timelapse_Mode options with command 9, behind a loading dialog. The
	 * reply handler in onDataReceived both ends the wait and opens the option dialog, so the
	 * result here only closes the loading dialog.
	 */
	private void loadTimelapseMode() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				LoadingDialog.show(CameraActivity.this, DomorApplication.getContext()
						.getString(R.string.isloading), false, false, null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int ret = sendCommandAndWait(9,
						"Timelapse_Mode", null);
				return ret;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				LoadingDialog.dismiss(getHostActivity());
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Ignored while already recording. Sends the current start command without waiting, sets
	 * captureState to 1 at once and hides the controls with message 8. The status view and start
	 * time come later, from the reply to command 513 in onDataReceived or from the
	 * start_video_record notice.
	 */
	private void startVideoRecording() {
		if (captureState != 1) {
			sendCommand(startCommand, null, null);
			captureState = 1;
			handler.sendEmptyMessage(8);

			setCaptureIcon(R.drawable.btn_stop, false);
			MobclickAgent.a(this, "ST_record");
		}
	}

	/**
	 * Acts only while recording. It restores the record icon, sends the stop command and removes
	 * the status view, which also stops the timer. The controls come back on the reply to 514 or
	 * on the video_record_complete notice.
	 */
	private void stopVideoRecording() {
		if (captureState == 1) {
			setCaptureIcon(R.drawable.btn_recording, false);
			sendCommand(stopCommand, null, null);
			captureState = 0;
			hideStatusView();
		}
	}

	/**
	 * Ignored while a time-lapse is already running. The analytics event is the video time-lapse
	 * one only on firmware V3 or later with Timelapse_Mode set to Video_Timelapse. captureState
	 * becomes 3 before showStatusView, because that method only inflates a view for state 1 or 3.
	 */
	private void startTimelapse() {
		if (captureState != 3) {
			String umengEvent = "ST_timelapse";
			if (isFirmwareAtLeastV3()) {
				String mode = DomorApplication.getInstance().settings.get("Timelapse_Mode");
				if ("Video_Timelapse".equals(mode)) {
					umengEvent = HiKActionEvent.VIDEO_TIMELAPSE;
				}
			}
			MobclickAgent.a(this, umengEvent);

			handler.sendEmptyMessage(8);
			sendCommand(startCommand, null, null);
			captureState = 3;
			setCaptureIcon(R.drawable.btn_stop, false);
			showStatusView();
			recordStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Restores the mode icon: the video time-lapse icon on firmware V3 or later with
	 * Video_Timelapse, the photo icon otherwise. It then shows the controls with message 7, sends
	 * the stop command and resets the state.
	 */
	private void stopTimelapse() {
		if (captureState == 3) {
			int resId = R.drawable.btn_timelapse_photo;
			if (isFirmwareAtLeastV3()) {
				String mode = DomorApplication.getInstance().settings.get("Timelapse_Mode");
				if ("Video_Timelapse".equals(mode)) {
					resId = R.drawable.btn_timelapse_video;
				}
			}
			setCaptureIcon(resId, false);
			handler.sendEmptyMessage(7);
			sendCommand(stopCommand, null, null);
			captureState = 0;

			hideStatusView();
		}
	}

	/**
	 * Reads the device's state into settings and brings the screen in line with it, behind a
	 * loading dialog. The background part runs a fixed sequence of awaited commands and returns
	 * the first negative result. onPostExecute shows an error toast and finishes on a negative
	 * result, and runs syncCaptureUi in every case.
	 */
	private void connectCamera() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				LoadingDialog.show(CameraActivity.this, DomorApplication.getContext()
						.getString(R.string.isloading), false, false, null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int ret = 0;
				DomorApplication app = DomorApplication.getInstance();

				// Live mode skips every query and returns 0 at once.
				if ("live".equals(app.settings.get("Capture_Mode"))) {
					return 0;
				}

				if (firstConnect) {
					// firmware version
					sendCommandAndWait(11, null, null);
				}

				// sd card parameters
				ret = sendCommandAndWait(3, null, null);
				if (ret < 0) {
					return ret;
				}

				// battery level
				ret = sendCommandAndWait(13, null, null);
				if (ret < 0) {
					return ret;
				}

				// The ability query matches what a capture would produce. Video mode, and
				// time-lapse set to Video_Timelapse, ask for video ability; the other modes ask
				// for photo ability.
				String mode = app.settings.get("Capture_Mode");
				if ("video".equals(mode)) {
					ret = sendCommandAndWait(6,
							null, "video_ability");
					if (ret < 0) {
						return ret;
					}
				} else if ("precise_cont".equals(mode)
						&& "Video_Timelapse".equals(DomorApplication.getInstance().settings
								.get("Timelapse_Mode"))) {
					ret = sendCommandAndWait(6,
							null, "video_ability");
					if (ret < 0) {
						return ret;
					}
				} else {
					if (!"live".equals(mode)) {
						ret = sendCommandAndWait(6,
								null, "photo_ability");
						if (ret < 0) {
							return ret;
						}
					}
				}

				// A capture already running on the device restores captureState here, on the
				// background thread, and command 515 is awaited. Its reply reaches
				// handleRecordingTime, which backdates recordStartTime. The time-lapse case needs
				// firmware V3 or later.
				String appStatus = app.settings.get("App_Status");
				if ("record".equals(appStatus)) {
					captureState = 1;
					ret = sendCommandAndWait(515, null, null);
					if (ret < 0) {
						return ret;
					}
				} else if ("precise_cont".equals(appStatus) && isFirmwareAtLeastV3()) {
					captureState = 3;
					ret = sendCommandAndWait(515, null, null);
					if (ret < 0) {
						return ret;
					}
				}

				// The phone's local clock is sent to the device as Date_Time, formatted yyyy-MM-dd
				// HH:mm:ss in the default locale, only when App_Status is idle or vf.
				if ("idle".equals(appStatus) || "vf".equals(appStatus)) {
					Date date = new Date();
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String systemTime = format.format(date);
					ret = sendCommandAndWait(2,
							systemTime, "Date_Time");
					if (ret < 0) {
						return ret;
					}
				}

				// Command 259 with none_force is sent unless App_Status is one of the five listed
				// values, so an unset status also triggers it. Its reply also shows the controls
				// through message 7.
				if (!("precise_cont".equals(appStatus) || "vf".equals(appStatus)
						|| "record".equals(appStatus)
						|| "burst".equals(appStatus) || "precise"
							.equals(appStatus))) {
					ret = sendCommandAndWait(259,
							"none_force", null);
					if (ret < 0) {
						return ret;
					}
				}

				// The last known location is sent only on firmware V2 or later, as longitude,
				// latitude and 0 with six decimals each. The English locale keeps the decimal
				// separator a dot. The send is not awaited and leaves ret unchanged.
				if (DomorApplication.lastLocation != null && isFirmwareAtLeastV2()) {
					double lati = DomorApplication.lastLocation.getLatitude();
					double longti = DomorApplication.lastLocation.getLongitude();

					String strLoc = String.format(Locale.ENGLISH,
							"%.6f    %.6f    %.6f", longti, lati, 0f);
					Logger.debug("CaptureActivity", "gps = " + strLoc);
					sendCommand(10, strLoc, null);
				}
				return ret;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				// The connect analytics event is recorded once per activity, on the first connect,
				// and any nonzero result counts as a failure.
				if (firstConnect) {
					firstConnect = false;
					if (result != 0) {
						HiKActionEvent
								.onEvent(CameraActivity.this,
										HiKActionEvent.CONNECT_CAMERA,
										"connectFailed");
					} else {
						HiKActionEvent
								.onEvent(CameraActivity.this,
										HiKActionEvent.CONNECT_CAMERA,
										"connectSuccess");
					}
				}

				LoadingDialog.dismiss(CameraActivity.this);
				// Schedules the cover frame to hide after statusHideDelay.
				updateCoverFrame(8);
				Bitmap lastBitmap = FileRepository.getInstance()
						.getLatestThumbnail();

				// The album button shows the newest thumbnail scaled to the button's size; scaling
				// is skipped while the button has no measured size yet.
				if (lastBitmap != null) {
					int albumW = albumButton.getWidth();
					int albumH = albumButton.getHeight();
					Bitmap b = null;
					if (albumW > 0 && albumH > 0) {
						b = Bitmap.createScaledBitmap(lastBitmap, albumW,
								albumH, false);
						albumButton.setImageBitmap(b);
					}
					// The source bitmap is recycled after scaling and must not be reused.
					// Scaling to its own size gives it back, and then it is the one shown.
					if (b != lastBitmap)
						lastBitmap.recycle();
				}

				if (result < 0) {
					ToastUtil
							.show(
									CameraActivity.this,
									R.string.camera_error);
					finish();
				}

				// Runs for every result. The time-lapse label is then shown only when the capture
				// mode is precise_cont.
				syncCaptureUi();
				String mode = DomorApplication.getInstance().settings.get("Capture_Mode");
				updateTimelapseLabel("precise_cont".equals(mode));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 根据设备上一次的录制模式更新界面
	 */
	private void syncCaptureUi() {
		// Maps the device's App_Status to a selected mode, capture state, icon and control
		// visibility. record and precise_cont restore a running capture with the stop icon and
		// status view, the time-lapse view only on firmware V3 or later. burst and precise lock
		// the capture button. live selects index 0 because captureModes has no live entry. Any
		// other status follows Capture_Mode with the controls shown. refreshParameterTitle at the
		// end sets the command ids.
		DomorApplication app = DomorApplication.getInstance();
		String appStatus = app.settings.get("App_Status");
		String mode = app.settings.get("Capture_Mode");
		int index = 0;
		hideStatusView();
		if ("record".equals(appStatus)) {
			index = indexOfMode("video");
			modeLayout.setSelected(index);
			captureState = 1;
			setCaptureIcon(R.drawable.btn_stop, true);

			captureButton.setEnabled(true);
			setControlsVisible(false);
			showStatusView();
		} else if ("burst".equals(appStatus)) {
			index = indexOfMode("burst");
			modeLayout.setSelected(index);
			setCaptureIcon(captureModes.get(index).iconResId, true);

			captureButton.setEnabled(false);
			setControlsVisible(false);
		} else if ("precise".equals(appStatus)) {
			index = indexOfMode("precise");
			modeLayout.setSelected(index);

			captureButton.setEnabled(false);
			setControlsVisible(false);
		} else if ("precise_cont".equals(appStatus)) {
			index = indexOfMode("precise_cont");
			modeLayout.setSelected(index);
			captureState = 3;
			setCaptureIcon(R.drawable.btn_stop, true);

			captureButton.setEnabled(true);
			setControlsVisible(false);
			if (isFirmwareAtLeastV3()) {
				showStatusView();
			}
		} else if ("live".equals(appStatus)) {
			index = indexOfMode("live");
			modeLayout.setSelected(index);
			setCaptureIcon(R.drawable.btn_stop, true);

			captureButton.setEnabled(true);
			setControlsVisible(false);
		} else {
			index = indexOfMode(mode);
			modeLayout.setSelected(index);

			captureButton.setEnabled(true);
			setControlsVisible(true);
			updateCaptureModeUi();
		}
		refreshParameterTitle();
	}

	/**
	 * Selects the mode named by Capture_Mode, falling back to index 0 when it is unknown or live,
	 * and sets that mode's icon with a flip. precise_cont instead uses the video time-lapse icon
	 * on firmware V3 or later with Timelapse_Mode set to Video_Timelapse.
	 */
	private void updateCaptureModeUi() {
		String mode = DomorApplication.getInstance().settings.get("Capture_Mode");
		int index = indexOfMode(mode);
		modeLayout.setSelected(index);

		int selected = modeLayout.getSelected();
		int drawableId = captureModes.get(selected).iconResId;
		if (isFirmwareAtLeastV3() && "precise_cont".equals(mode)) {
			String timelapseMode = DomorApplication.getInstance().settings.get("Timelapse_Mode");
			if ("Video_Timelapse".equals(timelapseMode)) {
				drawableId = R.drawable.btn_timelapse_video;
			}
		}
		setCaptureIcon(drawableId, true);
		refreshParameterTitle();
	}

	/**
	 * Last resource given to setCaptureIcon, so repeated calls with the same icon neither reset
	 * the image nor restart the flip.
	 */
	private int captureIconRes = 0;

	/**
	 * Squashes the preview vertically to nothing about its centre as a shutter cue, running two
	 * identical 300 ms scale animations together in one set. It then plays sample id 1 at full
	 * volume on both channels, without looping and at normal rate.
	 */
	private void playShutterEffect() {
		int width = surfaceView.getWidth();
		int height = surfaceView.getHeight();
		float centerX = width / 2f;
		float centerY = height / 2f;
		ScaleAnimation shrinkAnim = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0F,
				centerX, centerY);
		shrinkAnim.setFillAfter(true);
		shrinkAnim.setDuration(300);

		ScaleAnimation secondShrinkAnim = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0F,
				centerX, centerY);
		secondShrinkAnim.setFillAfter(true);
		secondShrinkAnim.setDuration(300);

		AnimationSet animSet = new AnimationSet(true);
		animSet.addAnimation(shrinkAnim);
		animSet.addAnimation(secondShrinkAnim);

		surfaceView.startAnimation(animSet);
		soundPool.play(1, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	/**
	 * Compares at most the first six characters of Firmware_Version with V2.0.0 as plain strings;
	 * an unset version or one shorter than five characters counts as older. For example V2.3.1-b
	 * is cut to V2.3.1 and passes, while V1.9.9 fails.
	 */
	private boolean isFirmwareAtLeastV2() {
		String version = null;
		DomorApplication app = DomorApplication.getInstance();
		String versionStr = app.settings.get("Firmware_Version");
		if (versionStr != null && versionStr.length() >= 5) {
			version = versionStr.substring(0, Math.min(6, versionStr.length()));
		}

		if (version == null) {
			return false;
		}
		if (version.compareTo("V2.0.0") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same check as isFirmwareAtLeastV2 but against V3.0.0: V3.0.0 itself passes and V2.9.9 fails.
	 */
	private boolean isFirmwareAtLeastV3() {
		String version = null;
		DomorApplication app = DomorApplication.getInstance();
		String versionStr = app.settings.get("Firmware_Version");
		if (versionStr != null && versionStr.length() >= 5) {
			version = versionStr.substring(0, Math.min(6, versionStr.length()));
		}

		if (version == null) {
			return false;
		}
		if (version.compareTo("V3.0.0") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * animate selects rotateAndSwapImage's two-stage flip, in which the image changes only when
	 * the first half ends; otherwise the image is replaced at once. captureIconRes is updated
	 * immediately in both cases.
	 */
	private void setCaptureIcon(int resId, boolean animate) {
		if (captureIconRes != resId) {
			if (animate) {
				rotateAndSwapImage(captureButton, resId, 0, 90);
			} else {
				captureButton.setImageResource(resId);
			}
			captureIconRes = resId;
		}
	}

	/**
	 * 延迟执行图片翻转动画
	 * 
	 * @param bitmap
	 */
	private void animateBitmapFlip(final Bitmap bitmap) {
		// Turns the album button from 0 to 90 degrees in 300 ms. A posted runnable then swaps in
		// the bitmap and turns the button back from 90 to 0, recomputing the pivot from the
		// button's size at that moment.
		float halfWidth = albumButton.getWidth() / 2F;
		float halfHeight = albumButton.getHeight() / 2F;
		FlipAnimation flipAnimation = new FlipAnimation(0, 90, halfWidth,
				halfHeight, 310.0f, true);
		flipAnimation.setDuration(300);
		flipAnimation.setFillAfter(false);
		flipAnimation.setInterpolator(new AccelerateInterpolator());
		flipAnimation.setAnimationListener(new Animation.AnimationListener() {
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
						float halfWidth = albumButton.getWidth() / 2F;
						float halfHeight = albumButton.getHeight() / 2F;
						albumButton.setImageBitmap(bitmap);
						FlipAnimation flipAnimation = new FlipAnimation(90, 0,
								halfWidth, halfHeight, 310.0f, false);
						flipAnimation.setDuration(300);
						flipAnimation.setFillAfter(true);
						flipAnimation.setInterpolator(new DecelerateInterpolator());
						albumButton.startAnimation(flipAnimation);
					}
				});
			}
		});
		albumButton.startAnimation(flipAnimation);
	}

	/**
	 * Flips the view away, swaps its image at the end and shrinks the
	 * preview meanwhile.
	 */
	private void rotateAndSwapImage(ImageView view, int resId,
			float fromDegrees, float toDegrees) {
		// The pivot is the view's centre. Over the same 300 ms the preview shrinks to 80% about
		// its own centre, and ImageSwapRunnable later grows it back.
		float halfWidth = view.getWidth() / 2F;
		float halfHeight = view.getHeight() / 2F;
		FlipAnimation flipAnimation = new FlipAnimation(fromDegrees, toDegrees,
				halfWidth, halfHeight, 310.0f, true);
		flipAnimation.setDuration(300);
		flipAnimation.setFillAfter(true);
		flipAnimation.setInterpolator(new AccelerateInterpolator());
		flipAnimation.setAnimationListener(new ImageSwapListener(view, resId));
		view.startAnimation(flipAnimation);

		float centerX = surfaceView.getWidth() / 2f;
		float centerY = surfaceView.getHeight() / 2f;
		ScaleAnimation shrinkAnim = new ScaleAnimation(1F, 0.8F, 1F, 0.8F,
				centerX, centerY);
		shrinkAnim.setFillAfter(true);
		shrinkAnim.setDuration(300);
		surfaceView.startAnimation(shrinkAnim);
	}

	/**
	 * Hands the second flip stage to the view's message queue once the first stage ends.
	 */
	private final class ImageSwapListener
			implements
				android.view.animation.Animation.AnimationListener {
		private final ImageView view;
		private int resId;

		private ImageSwapListener(ImageView imageView, int idm) {
			view = imageView;
			resId = idm;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.post(new ImageSwapRunnable(view, resId));
		}
	}

	/**
	 * Second flip stage: sets the new image while the view is edge-on at 90 degrees, turns it back
	 * to 0 in 300 ms and returns the preview from 80% to full size.
	 */
	private final class ImageSwapRunnable implements Runnable {
		private ImageView view;
		private int resId;

		public ImageSwapRunnable(ImageView view, int idm) {
			this.view = view;
			this.resId = idm;
		}

		@Override
		public void run() {
			float halfWidth = view.getWidth() / 2F;
			float halfHeight = view.getHeight() / 2F;
			view.setImageResource(resId);
			FlipAnimation flipAnimation = new FlipAnimation(90, 0, halfWidth,
					halfHeight, 310.0f, false);
			flipAnimation.setDuration(300);
			flipAnimation.setFillAfter(true);
			flipAnimation.setInterpolator(new DecelerateInterpolator());
			view.startAnimation(flipAnimation);

			int width = surfaceView.getWidth();
			int height = surfaceView.getHeight();
			float centerX = width / 2f;
			float centerY = height / 2f;
			ScaleAnimation unshrinkAnim = new ScaleAnimation(0.8F, 1F, 0.8F,
					1F, centerX, centerY);
			unshrinkAnim.setFillAfter(true);
			unshrinkAnim.setDuration(300);
			surfaceView.startAnimation(unshrinkAnim);
		}
	}

	/**
	 * Handles replies with id 1. A negative code is only logged. App_Status and Capture_Mode store
	 * their param in the shared settings when present, and a Capture_Mode reply also posts
	 * updateCaptureModeUi, even when param is missing. Any other type is ignored.
	 */
	private void handleSettingReady(JSONObject data, int errorCode) {
		if (errorCode < 0) {
			Logger.debug("CaptureActivity", "getSettingReady ret = " + errorCode);
		} else {
			try {
				final String type = data.getString("type");
				// 除了这两个type，其他的不做任何处理
				if ("App_Status".equals(type)) {
					if (data.has("param")) {
						DomorApplication.getInstance().settings.put(type,
								data.getString("param"));
					}
				} else if ("Capture_Mode".equals(type)) {
					if (data.has("param")) {
						DomorApplication.getInstance().settings.put(type,
								data.getString("param"));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateCaptureModeUi();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 切换预览窗口和动画窗口
	 * 
	 * @param visible
	 */
	private void updateWaitingAnimation(boolean visible, String mode) {
		// A null mode returns before anything is reset. Otherwise the overlay is always cleared
		// and hidden first, so visible false leaves it hidden, and visible true shows it with the
		// mode's animation and text. The two waiting drawables must be frame animations for the
		// casts to succeed.
		if (mode == null) {
			return;
		}
		waitingAnimView.clearAnimation();
		waitingAnimView.setImageBitmap(null);
		animationLayout.setVisibility(View.INVISIBLE);

		if (visible) {
			animationLayout.setVisibility(View.VISIBLE);
			if ("burst".equals(mode)) {
				waitingAnimView.setVisibility(View.VISIBLE);
				waitingAnimView.setImageResource(R.drawable.capture_waiting2);
				((AnimationDrawable) waitingAnimView.getDrawable()).start();
				cannotPreviewText.setText(R.string.burst_working);
			} else if ("precise_cont".equals(mode)) {
				waitingAnimView.setVisibility(View.VISIBLE);
				waitingAnimView.setImageResource(R.drawable.capture_waiting1);
				((AnimationDrawable) waitingAnimView.getDrawable()).start();
			} else if ("video".equals(mode)) {
				waitingAnimView.setVisibility(View.GONE);
				cannotPreviewText.setText(R.string.can_not_preview);
			}
		}
	}

	/**
	 * Shared by the capture button and the volume keys. An SD card status of full, error or no
	 * card shows a toast and blocks every action, stopping included. Video and time-lapse toggle
	 * on captureState. Burst and single photo send the start command, hide the controls and
	 * disable the button until a completion notice or reply enables it again.
	 */
	private void onCaptureClicked(String mode) {
		String sdcardStatus = DomorApplication.getInstance().settings.get("Sd_Card_Status");
		if ("full".equals(sdcardStatus)) {
			showToast(R.string.sdcard_full);
		} else if ("error".equals(sdcardStatus)) {
			showToast(R.string.storage_runout);
		} else if ("no card".equals(sdcardStatus)) {
			showToast(R.string.no_sdcard);
		} else {
			if ("video".equals(mode)) {
				if (captureState != 1) {
					startVideoRecording();
				} else {
					stopVideoRecording();
				}
			} else if ("burst".equals(mode)) {
				MobclickAgent.a(this, "ST_continuousShoot");
				handler.sendEmptyMessage(8);
				sendCommand(startCommand, null, null);
				captureButton.setEnabled(false);
			} else if ("precise".equals(mode)) {
				MobclickAgent.a(this, "ST_takePicture");
				handler.sendEmptyMessage(8);
				sendCommand(startCommand, null, null);
				captureButton.setEnabled(false);
				playShutterEffect();
			} else if ("precise_cont".equals(mode)) {
				if (captureState != 3) {
					startTimelapse();
				} else {
					stopTimelapse();
				}
			}
		}
	}

	/**
	 * Backdates recordStartTime by the elapsed seconds in the reply so the timer continues from
	 * the device's count. For example a param of 90 sets it 90000 ms before now and the timer
	 * shows 00:01:30. A failed code or a missing param leaves seconds at 0, so counting starts
	 * from now.
	 */
	private void handleRecordingTime(JSONObject data, int errorCode) {
		long seconds = 0;
		if (errorCode == 0) {
			try {
				seconds = data.getLong("param");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		recordStartTime = System.currentTimeMillis() - seconds * 1000;
		Logger.debug("CaptureActivity",
				"recording time = " + seconds + ",mStartRecordintTime = "
						+ recordStartTime);
	}

	/**
	 * Shows or hides the album, setting and mode controls and disables the parameter and
	 * time-lapse labels while they are hidden. It also decides the waiting overlay, which is
	 * always cleared when the controls are shown.
	 */
	private void setControlsVisible(boolean visible) {
		if (visible) {
			updateWaitingAnimation(false,
					captureModes.get(modeLayout.getSelected()).key);
			parameterTitle.setEnabled(true);
			timelapseModeText.setEnabled(true);
			albumButton.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.VISIBLE);
			modeLayout.setVisibility(View.VISIBLE);
		} else {
			// With the controls hidden, video shows the overlay only for the four listed
			// resolutions and leaves it untouched when Video_Resolution is unset. burst and
			// precise_cont always show it, and precise hides it.
			String mode = captureModes.get(modeLayout.getSelected()).key;
			if ("video".equals(mode)) {
				String videoResolution = DomorApplication.getInstance().settings
						.get("Video_Resolution");
				if (videoResolution != null) {
					if ("1280x720 120P 16:9".equals(videoResolution)
							|| "848x480 240P 16:9".equals(videoResolution)
							|| "1280x720 100P 16:9".equals(videoResolution)
							|| "848x480 200P 16:9".equals(videoResolution)) {
						updateWaitingAnimation(true,
								captureModes.get(modeLayout.getSelected()).key);
					} else {
						updateWaitingAnimation(false,
								captureModes.get(modeLayout.getSelected()).key);
					}
				}
			} else {
				if ("burst".equals(mode) || "precise_cont".equals(mode)) {
					updateWaitingAnimation(true,
							captureModes.get(modeLayout.getSelected()).key);
				} else {
					updateWaitingAnimation(false,
							captureModes.get(modeLayout.getSelected()).key);
				}
			}

			// Stops any flip still running on the album button before the button is hidden.
			albumButton.clearAnimation();
			parameterTitle.setEnabled(false);
			timelapseModeText.setEnabled(false);
			albumButton.setVisibility(View.INVISIBLE);
			settingButton.setVisibility(View.INVISIBLE);
			modeLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends an ability query without waiting: video ability only when mode is video, photo ability
	 * for every other mode string. The reply updates the SD card status text in onDataReceived.
	 */
	private void requestAbilityAsync(final String mode) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (mode.equals("video")) {
					sendCommand(6, null,
							"video_ability");
				} else {
					sendCommand(6, null,
							"photo_ability");
				}
				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				if (app != null && app.deviceClient != null) {
					if (result == 0) {
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows the time-lapse kind label, with the matching title background, only when showLabel is
	 * true and Timelapse_Mode is set. Any value other than Video_Timelapse reads as photo
	 * time-lapse.
	 */
	private void updateTimelapseLabel(boolean showLabel) {
		if (showLabel) {
			String mode = DomorApplication.getInstance().settings.get("Timelapse_Mode");
			if (mode != null) {
				timelapseModeText.setVisibility(View.VISIBLE);
				parameterTitle
						.setBackgroundResource(R.drawable.bg_parameter_setting1);
				if ("Video_Timelapse".equals(mode)) {
					timelapseModeText.setText(R.string.timelapse_video);
				} else {
					timelapseModeText.setText(R.string.timelapse_photo);
				}
			} else {
				timelapseModeText.setVisibility(View.GONE);
				parameterTitle
						.setBackgroundResource(R.drawable.bg_parameter_setting);
			}
		} else {
			timelapseModeText.setVisibility(View.GONE);
			parameterTitle
					.setBackgroundResource(R.drawable.bg_parameter_setting);
		}
	}

	/**
	 * Sets defaults before onCreate. The sound pool holds up to 10 streams on the system stream;
	 * onCreate loads it and onDestroy releases it.
	 */
	public CameraActivity() {
		optionList = new ArrayList<String>();
		firstConnect = true;
		captureState = 0;
		timelapseModeText = null;
		recordStartTime = 0;
		startCommand = 0;
		stopCommand = 0;
		lastResult2 = 0;
		batteryLevel = 0;
		abilityText = "0";

		statusHideDelay = 1800L;
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		rootLayout = null;
		captureModes = new ArrayList<CaptureModeLayout.ModeInfo>();
		modeChangePending = false;
		touchSlop = GalleryUtils.dpToPixel(30);
		captureIconRes = 0;
	}

	/**
	 * For example a level of 50 falls in the band above 35 up to 60 and shows icon 2; zero or
	 * negative levels show icon 0.
	 */
	void updateBatteryIcon(int power) {

		if (power <= 10) {
			batteryIcon.setImageResource(batteryIcons[0]);
		} else if (power > 10 && power <= 35) {
			batteryIcon.setImageResource(batteryIcons[1]);
		} else if (power > 35 && power <= 60) {
			batteryIcon.setImageResource(batteryIcons[2]);
		} else if (power > 60 && power <= 85) {
			batteryIcon.setImageResource(batteryIcons[3]);
		} else if (power > 85) {
			batteryIcon.setImageResource(batteryIcons[4]);
		}
	}

	/**
	 * Linear search by key. An unknown key, null, or live (which has no entry) gives 0, the video
	 * entry.
	 */
	private int indexOfMode(String mode) {
		String m = mode;

		for (int x = 0; x < captureModes.size(); x++) {
			if (captureModes.get(x).key.equals(m)) {
				return x;
			}
		}
		return 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by the clicked view. The album opens only when the SD card status is not full,
	 * error or no card. The settings screen covers the preview first. The parameter title opens
	 * the option picker unless the mode is live.
	 */
	@Override
	public void onClick(View view) {
		int modeIndex = modeLayout.getSelected();
		String mode = captureModes.get(modeIndex).key;

		if (view == albumButton) {
			String sdcardStatus = DomorApplication.getInstance().settings.get("Sd_Card_Status");
			if ("full".equals(sdcardStatus)) {
				showToast(R.string.sdcard_full);
			} else if ("error".equals(sdcardStatus)) {
				showToast(R.string.storage_runout);
			} else if ("no card".equals(sdcardStatus)) {
				showToast(R.string.no_sdcard);
			} else {
				Intent intent = new Intent(this, CameraAlbum.class);
				intent.putExtra("album-online", true);
				startActivity(intent);
			}

		} else if (view == captureButton) {
			onCaptureClicked(mode);
		} else if (view == settingButton) {
			updateCoverFrame(0);
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("settingstype", 2);
			startActivity(intent);
		} else if (view == closeButton) {

			finish();
		} else if (view == parameterTitle) {
			String currentMode = DomorApplication.getInstance().settings.get("Capture_Mode");
			if (!"live".equals(currentMode)) {
				selectModeAsync(modeLayout.getSelected());
			}
		} else if (view == timelapseModeText) {
			// The time-lapse label fetches the Timelapse_Mode options; their dialog opens from the
			// reply.
			loadTimelapseMode();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Loads the shutter click sample that playShutterEffect plays.
		soundPool.load(this, R.raw.camera_click, 1);
		layoutInflater = LayoutInflater.from(this);
		// initCaptureModes must run before initViews, which hands this list to the mode layout.
		initCaptureModes();
		initViews();
	}

	@Override
	public void onDestroy() {
		// Removes pending message 2 so no status tick runs after destruction, releases the sound
		// pool and stops any live loading animation.
		destroyed2 = true;
		handler.removeMessages(2);
		soundPool.release();
		if (liveLoadingView.getVisibility() == View.VISIBLE) {
			liveLoadingView.clearAnimation();
			liveLoadingView.setVisibility(View.GONE);
		}
		super.onDestroy();

	}

	public void onEvent(CameraFormateEvent e) {
		// A camera format event resets the album button to the default thumbnail image.
		albumButton.setImageResource(R.drawable.btn_thumbnails);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent keyevent) {
		int modeIndex = modeLayout.getSelected();
		String mode = captureModes.get(modeIndex).key;
		// Key codes 24 and 25 are the platform's volume up and volume down keys. Both act as the
		// capture button while it is enabled and are consumed either way.
		switch (keycode) {
			case 24 :
				if (captureButton.isEnabled()) {
					onCaptureClicked(mode);
				}
				return true;
			case 25 :
				if (captureButton.isEnabled()) {
					onCaptureClicked(mode);
				}
				return true;
			default :
				return super.onKeyDown(keycode, keyevent);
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
	public boolean onTouch(View view, MotionEvent event) {
		// Touches on the control bar and the top layout are consumed. Every touch is also consumed
		// while the mode layout is hidden, which blocks swiping during a capture. Otherwise swipes
		// are tracked and false is returned, so the views keep their own handling.
		if (view == controlBar || view == topLayout) {
			return true;
		}
		if (modeLayout.getVisibility() != View.VISIBLE) {
			return true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				touchDownX = event.getX();
				touchStartIndex = modeLayout.getSelected();
				touchCurrentIndex = touchStartIndex;

				return false;

			case MotionEvent.ACTION_UP :
				return false;
			case MotionEvent.ACTION_MOVE :
				touchX = event.getX();
				// A move beyond touchSlop switches one step: rightward to the previous mode,
				// leftward to the next, never past either end. Once touchCurrentIndex differs from
				// touchStartIndex, further moves do nothing until the next ACTION_DOWN. For
				// example, from index 2 a 40 dp drag to the right switches to index 1 once.
				if (Math.abs(touchX - touchDownX) > touchSlop) {
					if (touchX - touchDownX > 0) {
						if (touchStartIndex == touchCurrentIndex
								&& touchStartIndex != 0) {
							touchCurrentIndex = touchStartIndex - 1;
							switchCaptureMode(captureModes
									.get(touchCurrentIndex).key);
						}
					} else {
						if (touchStartIndex == touchCurrentIndex
								&& touchStartIndex != captureModes.size() - 1) {
							touchCurrentIndex = touchStartIndex + 1;
							switchCaptureMode(captureModes
									.get(touchCurrentIndex).key);
						}
					}
				}
				return false;
			default :
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Applies the same swipe rule as onTouch to touches that reach the activity itself,
		// checked only while the mode layout is visible; the event always continues to the
		// superclass.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				touchDownX = event.getX();
				touchStartIndex = modeLayout.getSelected();
				touchCurrentIndex = touchStartIndex;

				break;

			case MotionEvent.ACTION_MOVE :
				if (modeLayout.getVisibility() == View.VISIBLE) {
					touchX = event.getX();
					if (Math.abs(touchX - touchDownX) > touchSlop) {
						if (touchX - touchDownX > 0) {
							if (touchStartIndex == touchCurrentIndex
									&& touchStartIndex != 0) {
								touchCurrentIndex = touchStartIndex - 1;
								switchCaptureMode(captureModes
										.get(touchCurrentIndex).key);
							}
						} else {
							if (touchStartIndex == touchCurrentIndex
									&& touchStartIndex != captureModes.size()
											- 1) {
								touchCurrentIndex = touchStartIndex + 1;
								switchCaptureMode(captureModes
										.get(touchCurrentIndex).key);
							}
						}
					}
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	protected void initViews() {
		// onClick and onTouch tell the source apart by comparing the view against the fields bound
		// here.
		rootLayout = (RelativeLayout) findViewById(R.id.root_view);

		assureButton = (View) findViewById(R.id.assureBtn);
		volumePickHint = (View) findViewById(R.id.volumnPickPhotoHint);
		// The volume-key hint appears only when SharedPreferencesUtils asks for it, and its button
		// just hides it again.
		if (SharedPreferencesUtils.shouldShowVolumeHint(this)) {
			volumePickHint.setVisibility(View.VISIBLE);
			assureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					volumePickHint.setVisibility(View.GONE);

				}
			});
		}
		timeDate = new Date();
		timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

		animationLayout = (RelativeLayout) findViewById(R.id.layout_animation);
		modeLayout = (CaptureModeLayout) findViewById(R.id.panel_mode);
		albumButton = (CircleImageView) findViewById(R.id.btn_album);
		captureButton = (ImageView) findViewById(R.id.btn_capture);
		settingButton = (CircleImageView) findViewById(R.id.btn_setting);
		controlBar = (View) findViewById(R.id.camera_control_bar);
		sdcardStatusText = (TextView) findViewById(R.id.sdcard_status_info);
		batteryIcon = (ImageView) findViewById(R.id.image_battery_icon);
		sdcardStatusIcon = (ImageView) findViewById(R.id.image_sdcard_status);
		liveLoadingView = (ImageView) findViewById(R.id.btn_live_loading);
		parameterTitle = (TextView) findViewById(R.id.parameter_setting_title);
		closeButton = (ImageView) findViewById(R.id.image_close);
		topLayout = (RelativeLayout) findViewById(R.id.top_layout);
		coverFrame = (View) findViewById(R.id.cover_video_frame);
		parameterTitle.setOnClickListener(this);
		topLayout.setOnTouchListener(this);

		closeButton.setOnClickListener(this);
		controlBar.setOnTouchListener(this);

		albumButton.setOnClickListener(this);
		captureButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		// GMT+0 makes timeFormat render a millisecond duration as elapsed HH:mm:ss; the default
		// zone would add its offset to the hours.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		// The preview and the mode layout share this activity's touch listener, which handles
		// swipes.
		surfaceView.setOnTouchListener(this);
		modeLayout.setOnTouchListener(this);
		modeLayout.setOnModeClickedListener(this);
		modeLayout.setModeInfo(captureModes);

		// Bound here to the layout's icon. showStatusView later rebinds recordingIcon and
		// recordingTimeText to views inside the inflated status view, so the timers update
		// whichever is current.
		recordingIcon = (ImageView) findViewById(R.id.image_recording);
		waitingAnimView = (ImageView) findViewById(R.id.anim_waiting);

		timelapseModeText = (TextView) findViewById(R.id.parameter_setting_timelapse_mode);
		timelapseModeText.setOnClickListener(this);
		cannotPreviewText = (TextView) findViewById(R.id.text_can_not_preview);
	}

	/**
	 * 显示红点，录制时间等状态
	 */
	public void showStatusView() {
		// A start notice after the app's own start shows the view again: one view at a time.
		hideStatusView();
		// Inflates the recording status for captureState 1, or the time-lapse status for 3 on
		// firmware V3 or later. The view is centred below the video frame with a 5 dp margin, and
		// message 2 starts the 500 ms tick loop. Other states add nothing.
		String mode = null;
		int margin = Util.dpToPx(this, 5);
		if (captureState == 1) {
			statusView = layoutInflater.inflate(R.layout.recording_status, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			params.addRule(RelativeLayout.BELOW, R.id.video_frame);
			params.topMargin = margin;
			recordingTimeText = (TextView) statusView
					.findViewById(R.id.text_recording_time);
			recordingIcon = (ImageView) statusView
					.findViewById(R.id.image_recording);
			rootLayout.addView(statusView, params);
			handler.sendEmptyMessage(2);
		} else if (captureState == 3) {
			if (isFirmwareAtLeastV3()) {
				statusView = layoutInflater.inflate(R.layout.timelapse_status,
						null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
				params.addRule(RelativeLayout.BELOW, R.id.video_frame);
				params.topMargin = margin;
				recordingTimeText = (TextView) statusView
						.findViewById(R.id.text_working_time);
				videoTimeText = (TextView) statusView
						.findViewById(R.id.text_video_time);
				recordingIcon = (ImageView) statusView
						.findViewById(R.id.image_time_lapse);

				// Photo time-lapse hides the video-length text and the blinking icon, so only the
				// photo count changes.
				mode = DomorApplication.getInstance().settings.get("Timelapse_Mode");
				if ("Photo_Timelapse".equals(mode)) {
					videoTimeText.setVisibility(View.GONE);
					recordingIcon.setVisibility(View.GONE);
				}

				rootLayout.addView(statusView, params);
				handler.sendEmptyMessage(2);
			}
			// mode stays null on firmware before V3, so the overlay text then reads as photo
			// time-lapse.
			if ("Video_Timelapse".equals(mode)) {
				cannotPreviewText.setText(R.string.timelapse_video_working);
			} else {
				cannotPreviewText.setText(R.string.timelapse_photo_working);
			}
		}
	}

	/**
	 * 隐藏红点，录制时间等状态
	 */
	public void hideStatusView() {
		// Removing message 2 ends the tick loop even while captureState is still nonzero.
		if (statusView != null) {
			rootLayout.removeView(statusView);
			statusView = null;
		}
		handler.removeMessages(2);
	}

	private void updateCoverFrame(int deviceState) {
		// Pending message 9 is dropped first, so only the latest call decides: 8 hides the frame
		// after statusHideDelay, any other value shows it at once. onClick and selectModeAsync
		// pass 0 to cover the preview, and connectCamera passes 8 when it finishes.
		handler.removeMessages(9);
		if (deviceState == 8) {
			handler.sendEmptyMessageDelayed(9, statusHideDelay);
		} else {
			coverFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onModeClicked(int index) {
		// A tap on a mode entry switches to it just as a swipe does.
		switchCaptureMode(captureModes.get(index).key);
	}

	/**
	 * 切换录制模式
	 * 
	 * @param mode
	 *            录制模式
	 */
	private void switchCaptureMode(final String mode) {
		// Changes the capture mode off the UI thread and then refreshes the screen. live needs no
		// device command: after a 30 ms pause only the setting is stored. Other modes set
		// Capture_Mode on the device, store it locally only after success and then fetch the
		// matching ability. While app and its deviceClient exist, a negative result shows an error
		// toast and any other result refreshes the label and selection.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int ret = 0;
				if ("live".equals(mode)) {
					try {
						Thread.sleep(30);
						DomorApplication.getInstance().settings
								.put("Capture_Mode", "live");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return ret;
				}

				ret = sendCommandAndWait(2, mode,
						"Capture_Mode");
				if (ret < 0) {
					return ret;
				}
				DomorApplication.getInstance().settings.put("Capture_Mode", mode);

				if ("video".equals(mode)) {
					ret = sendCommandAndWait(6,
							null, "video_ability");
					if (ret < 0) {
						return ret;
					}
				} else {
					if ("precise_cont".equals(mode)
							&& "Video_Timelapse".equals(DomorApplication.getInstance().settings
									.get("Timelapse_Mode"))) {
						ret = sendCommandAndWait(6,
								null, "video_ability");
						if (ret < 0) {
							return ret;
						}
					} else {
						ret = sendCommandAndWait(6,
								null, "photo_ability");
						if (ret < 0) {
							return ret;
						}
					}
				}

				return ret;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				if (app != null && app.deviceClient != null) {
					if (result < 0) {
						ToastUtil.show(
								CameraActivity.this,
								R.string.camera_setting_error);
					} else {
						updateTimelapseLabel("precise_cont".equals(mode));
						updateCaptureModeUi();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the option picker for a mode. It covers the preview, then sends 260 and 9 with the
	 * mode's setting name, both awaited. The options arrive with the reply to 9, whose handler
	 * opens the dialog, and dismissing that dialog reconnects.
	 */
	private void selectModeAsync(final int index) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				LoadingDialog.show(CameraActivity.this, DomorApplication.getContext()
						.getString(R.string.isloading), false, false, null);
				updateCoverFrame(0);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int ret = 0;

				ret = sendCommandAndWait(260,
						null, null);
				if (ret < 0) {
					return ret;
				}

				String modeKey = captureModes.get(index).description;
				ret = sendCommandAndWait(9, modeKey,
						null);
				if (ret < 0) {
					return ret;
				}

				return ret;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				LoadingDialog.dismiss(getHostActivity());
				modeChangePending = true;
				// No option dialog opens to reconnect on its dismiss: reconnect here.
				if (result < 0) {
					connectCamera();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the thumbnail on a new thread. Only when one is found, the handler refreshes the
	 * ability text, enables capture, shows the controls and flips the album button to the
	 * thumbnail scaled to the button's current size.
	 */
	private void loadPhotoPreview(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = FileRepository.getInstance().getPhotoThumbnail(
						path);
				if (result != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							requestAbilityAsync("precise");
							captureButton.setEnabled(true);
							handler.sendEmptyMessage(7);
							int w = albumButton.getWidth();
							int h = albumButton.getHeight();
							Bitmap scaled = Bitmap.createScaledBitmap(result, w,
									h, false);
							animateBitmapFlip(scaled);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * A null path does nothing. Otherwise the capture button is disabled on the UI thread while a
	 * thread loads the video thumbnail, and it is enabled again afterwards whether or not a
	 * thumbnail was found.
	 */
	private void loadVideoPreview(final String path) {
		if (path == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				captureButton.setEnabled(false);

				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = FileRepository.getInstance()
								.getVideoThumbnail(path);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (bitmap != null) {
									int w = albumButton.getWidth();
									int h = albumButton.getHeight();
									Bitmap scaled = Bitmap.createScaledBitmap(
											bitmap, w, h, false);
									animateBitmapFlip(scaled);
								}
								captureButton.setEnabled(true);
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * The add order fixes each mode's index: 0 video, 1 precise, 2 burst, 3 precise_cont. Swipes
	 * step through this order and indexOfMode falls back to index 0. The keys are the values
	 * compared against Capture_Mode and App_Status elsewhere.
	 */
	private void initCaptureModes() {
		captureModes
				.add(new CaptureModeLayout.ModeInfo(
						"video",
						R.drawable.btn_recording,
						"Video_Resolution",
						R.string.mode_record,
						R.string.video_resolution_ratio));
		captureModes.add(new CaptureModeLayout.ModeInfo("precise",
				R.drawable.btn_cam, "Photo_Size", R.string.mode_one_shot,
				R.string.photo_resolution));
		captureModes
				.add(new CaptureModeLayout.ModeInfo(
						"burst",
						R.drawable.btn_continuous_shooting,
						"Burst_Rate",
						R.string.mode_coninous_shot,
						R.string.burst_rate));
		captureModes
				.add(new CaptureModeLayout.ModeInfo(
						"precise_cont",
						R.drawable.btn_timelapse_photo,
						"Timelapse_Photo",
						R.string.mode_delay_shot,
						R.string.capture_delay_time));
	}

	private void updateRecordingTime() {
		// Tick for recording: shows the time since recordStartTime, blinks the icon on ticks in an
		// even second and reschedules every 500 ms while captureState is nonzero.
		long time = System.currentTimeMillis() - recordStartTime;
		timeDate.setTime(time);
		String actualTime = timeFormat.format(timeDate);
		recordingTimeText.setText(actualTime);
		if (time / 1000 % 2 == 0) {
			if (recordingIcon.getVisibility() == View.VISIBLE) {
				recordingIcon.setVisibility(View.INVISIBLE);
			} else {
				recordingIcon.setVisibility(View.VISIBLE);
			}
		}

		if (captureState != 0) {
			handler.sendEmptyMessageDelayed(2, 500);
		}
	}

	/**
	 * Blocking send, called from background tasks only, that waits up to 10000 ms for
	 * onDataReceived to signal. A timeout returns -1, and a signalled reply returns lastResult2.
	 * Replies with a nonzero error code are not handled, so they give no signal and end as a
	 * timeout.
	 */
	@Override
	public int sendCommandAndWait(int commandType, String params, String type2) {
		// A reply nothing waited for (6 after a capture) left its signal behind: dropped here, so
		// it cannot end this command's wait before its reply.
		waitObject.reset();
		sendCommand(commandType, params, type2);
		boolean done = waitObject.waitFor(10000);
		int result = lastResult2;
		if (!done) {
			return -1;
		}
		return result;
	}

	@Override
	public void dispatchMessage(Message message) {
		// Message 2 runs the timer that matches captureState, 7 shows the controls, 8 hides them
		// and 9 hides the cover frame.
		switch (message.what) {
			case 2 :
				if (captureState == 1) {
					updateRecordingTime();
					break;
				}
				if (captureState == 3) {
					updateTimelapseTimer();
				}
				break;
			case 7 :
				setControlsVisible(true);
				break;
			case 8 :
				setControlsVisible(false);
				break;
			case 9 :
				if (coverFrame.getVisibility() == View.VISIBLE) {
					coverFrame.setVisibility(View.GONE);
				}
				break;
			default :
				break;
		}
	}

	@Override
	protected boolean onNotifyReceived(JSONObject data) {
		// Handles device notices by type and always returns false. Some state fields are set in
		// place on the calling thread, while view work goes through runOnUiThread or the handler.
		try {
			String type = data.getString("type");
			// A finished burst re-enables capture and the controls, refreshes the ability text,
			// loads the thumbnail at the notice's path when one is given and restarts the preview.
			if (type.equals("burst_complete")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						captureButton.setEnabled(true);
						setControlsVisible(true);
					}
				});
				requestAbilityAsync("burst");
				String path = null;
				try {
					path = data.getString("param");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (path != null && !path.isEmpty()) {
					loadPhotoPreview(path);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						restartPlayback();
					}
				});
			} else if (type.equals("burst_start")) {
				// A burst start hides the controls, stops the preview and locks the capture button
				// until burst_complete.
				handler.sendEmptyMessage(8);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopPlay();
						captureButton.setEnabled(false);
					}
				});
			} else if (type.equals("precise_cont_start")) {
				// Timing restarts from now, which also resets a start time already set by
				// startTimelapse.
				recordStartTime = System.currentTimeMillis();
				handler.sendEmptyMessage(8);
				captureState = 3;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showStatusView();
						stopPlay();
						setCaptureIcon(R.drawable.btn_stop, false);
					}
				});
			} else if (type.equals("continue_precise_complete")) {
				// Handled only in precise_cont mode. It restores the mode icon, clears the status
				// view and state, and loads from the notice's path a photo thumbnail for photo
				// time-lapse or a video thumbnail otherwise.
				String mode = DomorApplication.getInstance().settings.get("Capture_Mode");
				if ("precise_cont".equals(mode)) {
					final String timelapseMode = DomorApplication.getInstance().settings
							.get("Timelapse_Mode");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							restartPlayback();
							int resId = R.drawable.btn_timelapse_photo;
							if (isFirmwareAtLeastV3()) {
								if ("Video_Timelapse".equals(timelapseMode)) {
									resId = R.drawable.btn_timelapse_video;
								}
							}
							setCaptureIcon(resId, false);
							hideStatusView();
						}
					});
					handler.sendEmptyMessage(7);
					captureState = 0;

					requestAbilityAsync("precise_cont");

					String paramPath = null;
					try {
						paramPath = data.getString("param");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if ("Photo_Timelapse".equals(timelapseMode)) {
						loadPhotoPreview(paramPath);
					} else {
						loadVideoPreview(paramPath);
					}
				}
			} else if (type.equals("photo_taken")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						captureButton.setEnabled(true);
						setControlsVisible(true);
					}
				});
			} else {
				if (type.equals("vf_start")) {
					// A viewfinder start shows the controls if a capture state is still set, and
					// clears modeChangePending.
					if (captureState != 0) {
						handler.sendEmptyMessage(7);
					}

					String mode = DomorApplication.getInstance().settings.get("Capture_Mode");
					if ("precise_cont".equals(mode) || modeChangePending) {
						modeChangePending = false;
					}
				} else if (!type.equals("vf_stop")) {
					if (type.equals("start_video_record")) {
						// A recording started on the device itself is mirrored only when the app
						// is not already recording.
						if (captureState != 1) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									captureState = 1;
									recordStartTime = System
											.currentTimeMillis();
									setCaptureIcon(R.drawable.btn_stop, false);
									setControlsVisible(false);
									showStatusView();
								}
							});
						}
					} else if (type.equals("video_record_complete")) {
						// A finished recording resets state, icon, status view and controls,
						// refreshes the video ability and loads the new video's thumbnail.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								captureState = 0;
								setCaptureIcon(R.drawable.btn_recording, false);
								hideStatusView();
								setControlsVisible(true);
							}
						});
						requestAbilityAsync("video");
						try {
							loadVideoPreview(data.getString("param"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (type.equals("HDMI_IN")) {
						finish();
					} else if (!type.equals("HDMI_OUT")) {
						// Mode switches reported by the device run switchCaptureMode on the UI
						// thread, which also sends the same Capture_Mode to the device and
						// refreshes the screen.
						if (type.equals("switch_to_precise")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchCaptureMode("precise");
								}
							});
						} else if (type.equals("switch_to_burst")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchCaptureMode("burst");
								}
							});
						} else if (type.equals("switch_to_precise_cont")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchCaptureMode("precise_cont");
								}
							});
						} else if (type.equals("switch_to_video")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchCaptureMode("video");
								}
							});
						} else if (type.equals("battery")) {
							// A non-numeric level returns without any change; a missing param
							// throws and is caught below.
							String strPower = data.getString("param");
							if (strPower != null) {
								final int power;
								try {
									power = Integer.parseInt(strPower);
								} catch (NumberFormatException e) {
									return false;
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateBatteryIcon(power);
									}
								});
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private View volumePickHint;

	private View assureButton;

	@Override
	protected boolean onDataReceived(JSONObject data, int fromId, int errorCode) {
		// Replies keyed by the command id in fromId; only zero error codes are handled. Ids 1, 2,
		// 3, 6, 9, 11, 13, 259, 260, 515 and 1792 signal waitObject to end a pending
		// sendCommandAndWait. The capture replies 513, 514, 769 and 770 do not.
		if (errorCode == 0) {
			lastResult2 = errorCode;
			switch (fromId) {
				case 1 :
					handleSettingReady(data, errorCode);
					waitObject.signal();
					break;
				case 513 :
					// Reply to the video start id set by refreshParameterTitle: shows the status
					// view and starts timing from now.
					if (lastResult2 == 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showStatusView();
							}
						});
						recordStartTime = System.currentTimeMillis();
					}
					break;
				case 514 :
					// Reply to the video stop id: resets icon, state, status view and controls on
					// the handler, and loads the new video's thumbnail from param.
					handler.post(new Runnable() {
						@Override
						public void run() {
							setCaptureIcon(R.drawable.btn_recording, false);
							captureState = 0;
							hideStatusView();
							handler.sendEmptyMessage(7);
						}
					});
					// No wait is for 514: a signal here ended the next command's wait (a mode change)
					// before its own reply.
					try {
						loadVideoPreview(data.getString("param"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 770 :
					// Stop reply shared by burst and time-lapse: shows the controls and restarts
					// the preview.
					handler.sendEmptyMessage(7);
					restartPlayback();
					break;
				case 769 :
					// Reply to the start id shared by the photo modes. Single-photo mode loads the
					// taken photo's thumbnail from param, while burst and time-lapse stop the
					// preview.
					String mode = captureModes.get(modeLayout.getSelected()).key;
					if ("precise".equals(mode)) {
						String s = null;
						try {
							s = data.getString("param");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						loadPhotoPreview(s);
					} else {
						stopPlay();
					}
					break;
				case 260 :
				case 1792 :
					waitObject.signal();
					break;
				case 515 :
					handleRecordingTime(data, errorCode);
					waitObject.signal();
					break;
				case 2 :
					waitObject.signal();
					break;
				case 9 :
					// The signal comes before the dialog is built so the waiting task can finish.
					// Reading permission only matters by throwing, and skipping the dialog, when
					// the key is missing. The options replace optionList. The dialog's title,
					// setting name and current value come from Timelapse_Mode when param names it,
					// otherwise from the selected mode, and dismissing it runs connectCamera to
					// reread the device.
					waitObject.signal();
					try {
						data.getString("permission");
						final String param = data.getString("param");
						final JSONArray options = data.getJSONArray("options");
						if (optionList == null) {
							optionList = new ArrayList<String>();
						} else if (optionList != null && optionList.size() > 0) {
							optionList.clear();
						}
						for (int i = 0; i < options.length(); i++) {
							optionList.add(options.optString(i));
						}
						if (optionList != null && optionList.size() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int flag;
									String tip;
									String dat;
									if ("Timelapse_Mode".equals(param)) {
										flag = R.string.timelapse_mode_title;
										tip = "Timelapse_Mode";
										dat = DomorApplication.getInstance().settings
												.get("Timelapse_Mode");
									} else {
										flag = captureModes.get(modeLayout
												.getSelected()).flags;
										tip = captureModes.get(modeLayout
												.getSelected()).description;
										dat = DomorApplication
												.getInstance().settings
												.get(captureModes
														.get(modeLayout
																.getSelected()).description);
									}
									modeDialog = new SingleSettingDialog(
											CameraActivity.this, tip,
											modeLayout.getSelected(),
											optionList, dat, captureModes, flag);
									modeDialog.show();
									modeDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													modeDialog.dismiss();
													connectCamera();
												}
											});
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 11 :
					// Firmware version reply. param is wrapped in braces to form a JSON object for
					// FirmwareUpgradeManager. When an upgrade is ready the upgrade status is set
					// and the dialog shown on the UI thread; otherwise the upgrade flag is
					// cleared.
					waitObject.signal();
					FirmwareUpgradeManager.getInstance()
							.parseDeviceVersionJson(
									"{" + data.optString("param") + "}");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (FirmwareUpgradeManager.getInstance()
									.isFirmwareReady()) {
								FirmwareUpgradeManager.upgradeStatus = 7;
								showFirmwareUpgradeDialog();
							} else {
								FirmwareUpgradeManager.getInstance()
										.setUpgradeFlag(false);
							}
						}
					});
					break;
				case 3 :

					if (errorCode == 0) {
						updateSdcardParams(data);
					}

					waitObject.signal();
					break;
				case 6 : {
					// Ability reply. For video_ability, param is a number of seconds turned into a
					// duration text by Util.formatDuration of the milliseconds. The text then uses
					// the video template when it holds a colon and the photo template otherwise.
					waitObject.signal();
					try {
						abilityText = data.getString("param");
						String type = data.getString("type");
						if (type.equals("video_ability")) {
							long seconds = Long.parseLong(abilityText);
							abilityText = Util.formatDuration(seconds * 1000);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (abilityText.contains(":")) {
								sdcardStatusText.setText(String.format(
										getResources().getString(
												R.string.ability_video_time),
										abilityText));
							} else {
								sdcardStatusText.setText(String.format(
										getResources().getString(
												R.string.ability_photo_time),
										abilityText));
							}
						}
					});
					break;
				}
				case 13 : {
					// Battery reply; a missing param sets level 0, which shows the lowest icon.
					waitObject.signal();
					try {
						String status = data.getString("param");
						batteryLevel = Integer.valueOf(status);
					} catch (JSONException e) {
						batteryLevel = 0;
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {

							updateBatteryIcon(batteryLevel);

						}
					});
					break;
				}
				case 259 : {
					// Reply to 259 also shows the controls.
					handler.sendEmptyMessage(7);
					waitObject.signal();
					break;
				}
				default :
					break;
			}
		}
		return false;
	}

	@Override
	public void onDeviceReady() {
		// Device link ready: the command ids for the selected mode are set first, then the device
		// state is read.
		refreshParameterTitle();
		connectCamera();
	}

	@Override
	public void showNoSdcardDialog() {

	}

	@Override
	public void onSdcardFull() {
		// Returns the screen to idle after a full SD card. It clears the status view, restores the
		// mode icon and controls, restarts the preview, enables the buttons and stores App_Status
		// as idle locally.
		hideStatusView();
		refreshParameterTitle();
		updateCaptureModeUi();
		restartPlayback();
		captureButton.setEnabled(true);
		handler.sendEmptyMessage(7);
		updateWaitingAnimation(false,
				captureModes.get(modeLayout.getSelected()).key);
		DomorApplication.getInstance().settings
				.put("App_Status", "idle");
		albumButton.setEnabled(true);
		settingButton.setEnabled(true);
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.camera);
	}

	@Override
	public String getStreamUrl() {
		// Builds the RTSP live path on the host that DeviceUtils.cameraHost returns, which
		// receives the default host as its argument.
		return "rtsp://" + DeviceUtils.cameraHost("192.168.42.1") + "/live";
	}

	public void showFirmwareUpgradeDialog() {
		// Offers the pending firmware upgrade, with version and description from
		// FirmwareUpgradeManager. Any button dismisses the dialog first. Id 0 records a cancel
		// event; id 1 records an update event and opens the download screen with is_auto_upload
		// true.
		upgradeDialog = new DialogHelper(
				this,
				String.format(
						getResources()
								.getString(
										R.string.have_new_upgrade_firmware),
						FirmwareUpgradeManager.getInstance().getUpgradeInfo().version),
				getResources().getString(R.string.firmware_new_function) + "\n"
						+ FirmwareUpgradeManager.getInstance().getUpgradeInfo().desc,
				getResources()
						.getString(R.string.upgade_camera_now), getResources()
						.getString(R.string.update_next_time), true, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						upgradeDialog.dismiss();
						switch (v.getId()) {
							case 0 : {
								// do not upgrade now

								HiKActionEvent.onEvent(CameraActivity.this,
										HiKActionEvent.FIRMWARE_UPGRADE,
										"cancel");

								break;
							}
							case 1 : {
								// upgrade now

								HiKActionEvent.onEvent(CameraActivity.this,
										HiKActionEvent.FIRMWARE_UPGRADE,
										"update");
								Intent mIntent = new Intent(CameraActivity.this,
										DeviceFirmWareCheckDownLoadActivity.class);
								mIntent.putExtra("is_auto_upload", true);
								startActivity(mIntent);

								break;
							}
							default :
								break;
						}
					}
				});
		upgradeDialog.show();

	}

}
