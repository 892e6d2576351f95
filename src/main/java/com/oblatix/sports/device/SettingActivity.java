/*
 * Hosts camera setting screens in one frame and connects them to device replies and notifications.
 * The settingstype extra picks the page mode, and mode 2 shows the main setting fragment at once.
 * sendCommandAndWait sends a command and blocks on waitObject for up to ten seconds;
 * onDataReceived releases it when a 1792 reply arrives and passes other successful replies to the
 * attached fragments. Dialogs, toasts and fragment swaps started from device callbacks are posted
 * to handler, while some callbacks call finish directly.
 */
package com.oblatix.sports.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
	private List<Fragment> fragments;
	private WaitObject waitObject = new WaitObject();

	/**
	 * onDataReceived assigns this only after rejecting non-zero codes, so sendCommandAndWait
	 * yields 0, or -1 when the wait times out.
	 */
	private volatile int result = 0;
	private volatile boolean firstLaunch = true;
	public volatile boolean finishing = false;
	private volatile boolean resumed = false;

	public volatile boolean backEnabled = false;
	public boolean connectHelpDialog = false;
	public volatile boolean loadingDialog = false;
	public volatile boolean showingSdCardStatus = false;

	/**
	 * Used only to post runnables; handleMessage ignores any message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_frame);
		// Defaults to mode 2 when the extra is absent. Other modes start with an empty frame,
		// which the first 1792 reply fills.
		pageMode = getIntent().getIntExtra("settingstype", 2);
		resumed = false;
		if (pageMode == 2) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.empty_frame,
							new MainSettingFragment()).commitAllowingStateLoss();
		}
	}

	@Override
	public int sendCommandAndWait(int cmd, String param, String value) {
		sendCommand(cmd, param, value);

		return waitObject.waitFor(10000) ? result : -1;
	}

	@Override
	protected boolean onDataReceived(JSONObject obj, int cmd, int result) {
		// A failed reply neither records the result nor signals waitObject, so a waiting
		// sendCommandAndWait runs to its ten-second timeout and returns -1.
		if (result != 0) {
			return false;
		}
		this.result = result;
		switch (cmd) {
		case 1792:
			waitObject.signal();
			if (obj.has("param")) {
				try {
					String param = obj.getString("param");
					// A param containing "on" closes the screen right after releasing the waiter
					// and skips the first-launch fragment swap.
					if (param.contains("on")) {
						finish();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The fragment is swapped only for the first 1792 reply; later ones just release the
			// waiter.
			if (firstLaunch) {
				firstLaunch = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.empty_frame,
										new MainSettingFragment()).commitAllowingStateLoss();
					}
				});
			}
			break;
		default:
			// Every successful reply other than 1792 is offered to each attached fragment's
			// handleErrorCode.
			fragments = (ArrayList<Fragment>) getSupportFragmentManager().getFragments();
			if (fragments != null && fragments.size() > 0) {
				for (int i = 0; i < fragments.size(); i++) {
					BaseSetttingFragment fragment = (BaseSetttingFragment) fragments
							.get(i);
					if (fragment != null) {
						((BaseSetttingFragment) fragments.get(i)).handleErrorCode(obj,
								cmd, result);
					}
				}
			}
		}

		return false;
	}

	@Override
	protected boolean onStatusChanged(int deviceStatus) {
		// The disconnect dialog appears only on a change away from status 0, outside page mode 1
		// and while not finishing; once the status is non-zero, later changes are only recorded.
		if (this.deviceStatus == 0
				&& deviceStatus != this.deviceStatus
				&& pageMode != 1 && !finishing) {
			this.deviceStatus = deviceStatus;
			handler.post(new Runnable() {
				@Override
				public void run() {
					DialogHelper
							.showDialog(SettingActivity.this,
									getResources().getString(R.string.camera_disconnect),
									getResources().getString(R.string.ok), null,
									false, false, null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											DialogHelper.dismissDialog(SettingActivity.this);

											switch (v.getId()) {
											case 0:
												break;
											// Button id 1 returns to MainActivity with CLEAR_TOP,
											// and any other id only closes the dialog.
											case 1:
												Intent intent = new Intent(getContext(),
														MainActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												getContext().startActivity(intent);
												break;
											}
										}
									});
				}
			});

		} else {
			this.deviceStatus = deviceStatus;
		}
		return false;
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
	public void onDestroy() {
		resumed = false;
		super.onDestroy();
	}

	/**
	 * Only page mode 2 shows the toast and closes; in other modes the notification has no effect.
	 */
	private void showToastAndFinish(String type, final int msgID) {
		if (pageMode == 2) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.show(getContext(),
							msgID);
					finish();
				}
			});
		}
	}

	@Override
	protected boolean onNotifyReceived(JSONObject obj) {
		try {
			String msgType = obj.getString("type");
			// HDMI_IN closes the screen at once, while HDMI_OUT and unknown types are ignored. A
			// notification without "type" throws JSONException, which is printed.
			if (msgType.equals("HDMI_IN")) {
				finish();
			} else if (msgType.equals("HDMI_OUT")) {
			} else if (msgType.equals("burst_start")) {
				showToastAndFinish(msgType, R.string.start_burst);
			} else if (msgType.equals("precise_cont_start")) {
				showToastAndFinish(msgType, R.string.start_precise_cont);
			} else if (msgType.equals("start_video_record")) {
				showToastAndFinish(msgType, R.string.start_record);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Stores the camera's settings from its reply to 3, where the rows and the camera screen read them. */
	public void setDeviceInfo(JSONObject info) {
		updateSdcardParams(info);
	}

	public void updateDeviceState() {
		deviceStatus = DeviceUtils.getStatus();
	}

	/** The fragment has already stored the new value; nothing else here depends on it. */
	public void onSettingChanged() {
	}

	@Override
	public void onBackPressed() {
		navigateBack();
	}

	/**
	 * Pops a pushed sub-page when one exists; only at the root does it run prepareExit and leave
	 * the activity.
	 */
	public void navigateBack() {
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			fm.popBackStack();
		} else {
			prepareExit();
			super.onBackPressed();
		}
	}

}
