/*
 * Runs a camera readiness check before a firmware upgrade and lets the user start the upgrade,
 * check again, or cancel. Creating the view calls recheck, which resets the three check rows to
 * spinners, clears status and sends one device request. parseStatus fills status from the response
 * and posts the first handler message. The handler then walks a timed chain (version, then battery
 * after 500 ms, SD card after 300 ms, end after 300 ms), each step marking the previous row and
 * spinning the next, and the end step picks the buttons and advice.
 */
package com.oblatix.sports.device.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.international.R;
import com.oblatix.sports.stat.HiKActionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckFirmWareUpgradeDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Set by show2 to the dialog it most recently showed.
	 */
	private static CheckFirmWareUpgradeDialog instance;

	/**
	 * Removes any fragment already shown under the "check_upgrade" tag before showing a new dialog
	 * under that tag, so a repeat call replaces the dialog instead of stacking a second one.
	 */
	public static CheckFirmWareUpgradeDialog show2(Activity activity) {

		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag("check_upgrade");
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
		instance = new CheckFirmWareUpgradeDialog();
		instance.show(activity.getFragmentManager(), "check_upgrade");

		return instance;
	}

	/**
	 * Set in onAttach and cleared in onDetach; the handler treats null as detached and drops all
	 * pending check messages.
	 */
	private Activity activity;

	private LinearLayout adviceLayout;
	private ImageView versionImage;
	private ImageView batteryImage;
	private ImageView sdCardImage;
	private TextView titleText;
	private TextView versionText;
	private TextView batteryText;
	private TextView batteryAdvice;
	private TextView sdCardText;
	private TextView sdCardAdvice;
	private LinearLayout buttonLayout;
	private Button leftButton;
	private Button rightButton;
	private Button singleButton;

	/**
	 * Holds the raw strings copied from the status response; a field left null or empty is shown
	 * as a check error for that row.
	 */
	public class CameraStatus {
		// sdCard: "no card", "not enough", "error" or "normal"
		// battery: "low" or "normal"
		public String sdCard;
		public String battery;
	}

	private CameraStatus status = new CameraStatus();

	/**
	 * The spinner animation most recently started by startAnimation.
	 */
	private AnimationDrawable animation;

	/**
	 * Each message does one step and schedules the next, so a check run always goes in the order
	 * version, battery, SD card, end.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A delayed message can still arrive after the fragment is detached; removing every
			// check code here stops the chain before it touches views.
			if (activity == null) {
				removeMessages(MESSAGE_CHECK_VERSION);
				removeMessages(MESSAGE_CHECK_BATTERY);
				removeMessages(MESSAGE_CHECK_SDCARD);
				removeMessages(MESSAGE_CHECK_END);
				return;
			}

			switch (msg.what) {
			case MESSAGE_CHECK_VERSION: {
				Logger.debug(TAG, "MESSAGE_CHECK_VERSION");
				removeMessages(MESSAGE_CHECK_VERSION);
				// The version row has no check of its own; this step only waits 500 ms before the
				// battery step.
				handler.sendEmptyMessageDelayed(MESSAGE_CHECK_BATTERY, 500);
			}
				break;

			case MESSAGE_CHECK_BATTERY:

				Logger.debug(TAG, "MESSAGE_CHECK_BATTERY");
				removeMessages(MESSAGE_CHECK_BATTERY);
				checkBattery();
				// The version row is marked done only when the battery step begins, after
				// checkBattery has started the battery spinner.
				versionImage.setImageResource(R.drawable.ok);
				handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SDCARD, 300);
				break;
			case MESSAGE_CHECK_SDCARD:

				Logger.debug(TAG, "MESSAGE_CHECK_SDCARD");
				removeMessages(MESSAGE_CHECK_SDCARD);
				checkSdCard();
				// Battery results are shown one step late, while the SD card spinner runs. A null
				// status (from a null response) or a missing battery value shows the generic
				// battery error; "normal" shows black text and "low" red text.
				if (status == null || TextUtils.isEmpty(status.battery)) {
					batteryImage.setImageResource(R.drawable.error_03);
					batteryText.setText(R.string.check_camera_battery_error);
					batteryText.setTextColor(getResources().getColor(R.color.red));
				} else {
					if (status.battery.equals("normal")) {
						batteryImage.setImageResource(R.drawable.ok);
						batteryText.setText(R.string.check_camera_battery);
						batteryText.setTextColor(getResources().getColor(R.color.black));
					} else if (status.battery.equals("low")) {
						batteryImage.setImageResource(R.drawable.error_03);
						batteryText.setText(R.string.camera_battery_not_enough);
						batteryText.setTextColor(getResources().getColor(R.color.red));
					}
				}
				handler.sendEmptyMessageDelayed(MESSAGE_CHECK_END, 300);
				break;
			case MESSAGE_CHECK_END:
				Logger.debug(TAG, "MESSAGE_CHECK_END");
				removeMessages(MESSAGE_CHECK_END);
				sdCardImage.clearAnimation();
				buttonLayout.setVisibility(View.VISIBLE);
				// Same pattern as the battery row: a null status or empty value gives the generic
				// error, and each known value gets its own icon, message and advice text.
				if (status == null || TextUtils.isEmpty(status.sdCard)) {
					sdCardImage.setImageResource(R.drawable.error_03);
					sdCardText.setText(R.string.check_camera_sdcard_error);
					sdCardText.setTextColor(getResources().getColor(R.color.red));
				} else {
					if (status.sdCard.equals("no card")) {
						sdCardImage.setImageResource(R.drawable.error_03);
						sdCardText.setText(R.string.camera_no_sdcard);
						sdCardText.setTextColor(getResources().getColor(R.color.red));
						sdCardAdvice.setText(R.string.insert_camera_sdcard);
					} else if (status.sdCard.equals("not enough")) {
						sdCardImage.setImageResource(R.drawable.error_03);
						sdCardText.setText(R.string.camera_sdcard_not_enough);
						sdCardText.setTextColor(getResources().getColor(R.color.red));
						sdCardAdvice.setText(R.string.manage_camera_sdcard);
					} else if (status.sdCard.equals("error")) {
						sdCardImage.setImageResource(R.drawable.error_03);
						sdCardText.setText(R.string.camera_sdcard_format_error);
						sdCardText.setTextColor(getResources().getColor(R.color.red));
						sdCardAdvice.setText(R.string.format_camera_sdcard);
					} else if (status.sdCard.equals("normal")) {
						sdCardImage.setImageResource(R.drawable.ok);
						sdCardText.setText(R.string.check_camera_sdcard);
						sdCardText.setTextColor(getResources().getColor(R.color.black));
					}
				}

				// Runs last in the chain, after both rows show their results, because it sets the
				// title and buttons for the whole outcome.
				updateAdvice();
				break;
			}
		};
	};

	/**
	 * Precondition: the image must currently hold an AnimationDrawable, as resetCheckState gives
	 * each of the three images, or the cast throws.
	 */
	private void startAnimation(ImageView image) {
		animation = (AnimationDrawable) image.getDrawable();
		animation.start();
	}

	/**
	 * true shows the "cannot upgrade" title with the recheck and cancel buttons; false shows the
	 * ready title with only the single upgrade button.
	 */
	private void updateButtons(boolean errorOccurred) {
		if (errorOccurred) {
			titleText.setText(R.string.can_not_upgrade);
			buttonLayout.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			singleButton.setVisibility(View.GONE);
			leftButton.setText(R.string.recheck_camera_status);
			rightButton.setText(R.string.cancel_camera_upgrade);
		} else {
			titleText.setText(R.string.upgrade_everything_is_ready);
			buttonLayout.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			singleButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Upgrade is offered only when both values equal "normal"; a null status or any other
	 * combination shows the error buttons and the advice area. Example: battery "low" with sdCard
	 * "normal" shows the power-supply advice and hides the SD card advice.
	 */
	private void updateAdvice() {
		if (status == null) {
			updateButtons(true);
			return;
		}

		if ("normal".equals(status.battery) && "normal".equals(status.sdCard)) {
			updateButtons(false);
		} else {
			updateButtons(true);
			adviceLayout.setVisibility(View.VISIBLE);
			if ("normal".equals(status.battery)) {
				batteryAdvice.setVisibility(View.GONE);
			} else if ("low".equals(status.battery)) {
				batteryAdvice.setVisibility(View.VISIBLE);
				batteryAdvice.setText(R.string.camera_connect_power_supply);
			}
			if ("no card".equals(status.sdCard)) {
				sdCardAdvice.setVisibility(View.VISIBLE);
				sdCardAdvice.setText(R.string.insert_camera_sdcard);
			} else if ("not enough".equals(status.sdCard)) {
				sdCardAdvice.setVisibility(View.VISIBLE);
				sdCardAdvice.setText(R.string.manage_camera_sdcard);
			} else if ("error".equals(status.sdCard)) {
				sdCardAdvice.setVisibility(View.VISIBLE);
				sdCardAdvice.setText(R.string.format_camera_sdcard);
			} else if ("normal".equals(status.sdCard)) {
				sdCardAdvice.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns every row to its waiting look so each run starts from the same view: only the
	 * version spinner visible and running, the other two spinners hidden, default texts in black,
	 * advice and buttons hidden.
	 */
	private void resetCheckState() {
		adviceLayout.setVisibility(View.GONE);
		titleText.setText(R.string.check_camera_status);
		versionImage.setVisibility(View.VISIBLE);
		batteryImage.setVisibility(View.INVISIBLE);
		sdCardImage.setVisibility(View.INVISIBLE);
		versionImage.setImageResource(R.drawable.spinner_loaderprogress_light);
		batteryImage.setImageResource(R.drawable.spinner_loaderprogress_light);
		sdCardImage.setImageResource(R.drawable.spinner_loaderprogress_light);
		batteryText.setText(R.string.check_camera_battery);
		sdCardText.setText(R.string.check_camera_sdcard);
		batteryText.setTextColor(getResources().getColor(R.color.black));
		sdCardText.setTextColor(getResources().getColor(R.color.black));

		buttonLayout.setVisibility(View.GONE);
		startAnimation(versionImage);
	}

	/**
	 * Shows and spins the battery row; its image still holds the spinner set by resetCheckState.
	 */
	private void checkBattery() {
		batteryImage.setVisibility(View.VISIBLE);
		versionImage.clearAnimation();
		startAnimation(batteryImage);
	}

	/**
	 * Shows and spins the SD card row, as checkBattery does for the battery row.
	 */
	private void checkSdCard() {
		sdCardImage.setVisibility(View.VISIBLE);
		batteryImage.clearAnimation();
		startAnimation(sdCardImage);
	}

	/**
	 * The view is reset before the request so the chain that the response starts runs on the
	 * waiting state, and status is cleared so parseStatus starts from a fresh CameraStatus and no
	 * value from the last run survives.
	 */
	public void recheck() {
		resetCheckState();
		status = null;
		requestStatus();
	}

	/**
	 * Message codes for the check chain, in the order the handler runs them.
	 */
	private static final int MESSAGE_CHECK_VERSION = 0x01;
	private static final int MESSAGE_CHECK_BATTERY = 0x02;
	private static final int MESSAGE_CHECK_SDCARD = 0x03;
	private static final int MESSAGE_CHECK_END = 0x04;
	private static final String TAG = "CheckFirmWareUpgradeDialog";

	/**
	 * Reads the "param" array of objects; each entry may carry an "sd card" key, a "battery" key
	 * or both, and a later entry overwrites an earlier one. Example:
	 * {"param":[{"battery":"low"},{"sd card":"normal"}]} gives battery "low" and sdCard "normal".
	 * Keys absent from every entry keep their previous values, which after recheck are null.
	 */
	public void parseStatus(JSONObject resultJson) {

		if (status == null) {
			status = new CameraStatus();
		}

		// A null response sets status to null, which the handler shows as errors on both rows
		// along with the error buttons.
		if (resultJson == null) {
			status = null;
		} else {

			JSONArray params = resultJson.optJSONArray("param");
			if (params != null && params.length() > 0) {

				for (int index = 0; index < params.length(); index++) {
					JSONObject statusEntry = params.optJSONObject(index);

					if (statusEntry != null && statusEntry.length() > 0) {

						if (statusEntry.has("sd card")) {
							status.sdCard = statusEntry.optString("sd card");
						}

						if (statusEntry.has("battery")) {
							status.battery = statusEntry.optString("battery");
						}

					}
				}
			}
		}

		// Posted in every case, including a null or empty response, so the check chain always runs
		// to its end and shows buttons.
		handler.sendEmptyMessage(MESSAGE_CHECK_VERSION);
	}

	/**
	 * Sends the status request through DeviceRequestTask and hands whatever response the listener
	 * receives to parseStatus.
	 */
	public void requestStatus() {
		new DeviceRequestTask(activity, new DeviceRequest(1536, null, null, null), new ResponseListener() {

			@Override
			public void onResponse(JSONObject resultJson) {

				parseStatus(resultJson);
			}
		}).execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	};

	/**
	 * The left button runs the check again and the right one cancels. The single button, shown
	 * only when both checks pass, opens the firmware download activity with "is_auto_upload" set
	 * to true. Both exits record an action event before dismissing.
	 */
	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			recheck();
		} else if (v == rightButton) {
			HiKActionEvent.onEvent(activity, HiKActionEvent.FIRMWARE_UPGRADE, "cancel");
			this.dismiss();
		} else if (v == singleButton) {
			HiKActionEvent.onEvent(activity, HiKActionEvent.FIRMWARE_UPGRADE, "update");
			Intent intent = new Intent(activity,DeviceFirmWareCheckDownLoadActivity.class);
			intent.putExtra("is_auto_upload", true);
			activity.startActivity(intent);
			this.dismiss();
		}
	}

	/**
	 * The no-title feature is requested before inflating, because a window feature must be set
	 * before content is added; recheck at the end starts a fresh check each time the view is
	 * created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);  

		View view = inflater.inflate(R.layout.check_camera_upgrade_dialog, container);
		adviceLayout = (LinearLayout) view.findViewById(R.id.advice_layout);
		versionImage = (ImageView) view.findViewById(R.id.check_camera_version_img);
		batteryImage = (ImageView) view.findViewById(R.id.check_camera_battery_img);
		sdCardImage = (ImageView) view.findViewById(R.id.check_camera_sdcard_img);
		versionText = (TextView) view.findViewById(R.id.check_camera_version_text);
		batteryText = (TextView) view.findViewById(R.id.check_camera_battery_text);
		sdCardText = (TextView) view.findViewById(R.id.check_camera_sdcard_text);
		batteryAdvice = (TextView) view.findViewById(R.id.camera_battery_advice);
		sdCardAdvice = (TextView) view.findViewById(R.id.camera_sdcard_advice);
		titleText = (TextView) view.findViewById(R.id.title);
		buttonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
		leftButton = (Button) view.findViewById(R.id.left_btn);
		rightButton = (Button) view.findViewById(R.id.right_btn);
		singleButton = (Button) view.findViewById(R.id.single_btn);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		singleButton.setOnClickListener(this);

		recheck();
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
}
