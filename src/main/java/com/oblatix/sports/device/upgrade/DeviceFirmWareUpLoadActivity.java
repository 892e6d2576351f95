package com.oblatix.sports.device.upgrade;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.FTPOption;
import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.international.R;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog;

import java.io.File;

import org.json.JSONObject;

public class DeviceFirmWareUpLoadActivity extends BaseActivity implements View.OnClickListener
{
	private Button cancelButton;
	private TextView progressText;
	private TextView cameraUpdateTip;
	private ImageView loadingImage;
	private TextView upgradeCameraText;
	private View cameraLayout;
	private LinearLayout uploadLayout;
	private ImageView cameraUploadImage;
	private Button knowButton;
	private Animation slideInAnimation;
	private Handler handler = new Handler();
	private File firmwareFile;
	private FTPOption ftpOption;
	private boolean uploadCancelled;
	private volatile String firmwareMd5;
	private boolean upgradeSucceeded;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_firmware_main);
		// bindViews must run first because prepareTipAndAnimation writes into cameraUpdateTip, and
		// it also sets firmwareFile, which the existence check below reads.
		bindViews();
		prepareTipAndAnimation();
		
		if (!firmwareFile.exists() || !firmwareFile.isFile())
		{
			finish();
			return;
		}
		
		// On any other network type nothing is started and the screen just stays open.
		if (DeviceUtils.isHotspotWifi())
		{
			startFtpUpload();
		}
		else if (DeviceUtils.isDeviceWifi())
		{
			// On device Wi-Fi a request 1537 is sent first; a null response closes the screen, and
			// any response object starts the upload.
			new DeviceRequestTask(this, new DeviceRequest(1537, null, null, null), new ResponseListener()
			{
				@Override
				public void onResponse(JSONObject json)
				{
					if (json == null)
					{
						finish();
					}
					else
					{
						startFtpUpload();
					}
				}
			}).execute();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected boolean onDataReceived(JSONObject json, int command, int errCode)
	{
		// A negative errCode only records the code and signals responseWait, returning true;
		// command 8 also signals it before posting the outcome, and that path returns false.
		lastResult = errCode;
		if (errCode < 0)
		{
			responseWait.signal();
			return true;
		}

		switch (command)
		{
			case 8:
			{
				responseWait.signal();
				final String param = json.optString("param");
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Only the exact text "sucessfully" counts as success; a missing, empty or
						// different param leads to the failure dialog.
						if (TextUtils.isEmpty(param) || !param.equals("sucessfully"))
						{
							upgradeSucceeded = false;
							showUploadFailDialog();
						}
						else
						{
							upgradeSucceeded = true;
							showUploadSuccess();
						}
					}
				});
				break;
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean onNotifyReceived(JSONObject json)
	{
		return false;
	}
	
	@Override
	protected boolean onStatusChanged(int newStatus)
	{
		super.onStatusChanged(newStatus);
		return false;
	}
	
	private void checkFirmware(String firmwareMd5)
	{
		// Device Wi-Fi is checked before hotspot Wi-Fi, so that path wins if both report true;
		// with neither, no check is made.
		if (DeviceUtils.isDeviceWifi())
		{
			checkFirmwareByCamera(firmwareMd5);
		}
		else if (DeviceUtils.isHotspotWifi())
		{
			sendFirmwareToDevice(firmwareMd5);
		}
	}
	
	private void checkFirmwareByCamera(String firmwareMd5)
	{
		new DeviceRequestTask(this, new DeviceRequest(1538, firmwareMd5, null, null), true, getResources().getString(R.string.check_firmware_by_camera), new ResponseListener()
		{
			@Override
			public void onResponse(JSONObject json)
			{
				// Success needs a non-null reply whose status is exactly "success"; a null reply,
				// such as no answer, counts as failure.
				if (json != null && "success".equals(json.optString("status")))
				{
					upgradeSucceeded = true;
					showUploadSuccess();
				}
				else
				{
					upgradeSucceeded = false;
					showUploadFailDialog();
				}
			}
		}, 10 * 1000).execute();
	}
	
	private void sendFirmwareToDevice(final String firmwareMd5)
	{
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				// This runs on a pool thread. Only a negative result is handled in onPostExecute;
				// a non-negative one leaves the verdict to onDataReceived case 8.
				int result = sendCommandAndWait(8, firmwareMd5, null);
				if (result < 0)
				{
					return result;
				}
				return result;
			}
			
			@Override
			protected void onPreExecute()
			{
				LoadingDialog.show(DeviceFirmWareUpLoadActivity.this, getResources().getString(R.string.check_firmware_by_camera), false, false, null);
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				LoadingDialog.dismiss(DeviceFirmWareUpLoadActivity.this);
				if (result < 0)
				{
					upgradeSucceeded = false;
					showUploadFailDialog();
				}
			}
		};
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void startFtpUpload()
	{
		ftpOption = FTPOption.getInstance();
		// Without an FTP instance the method returns silently, so no upload starts and no dialog
		// appears.
		if (ftpOption == null)
		{
			return;
		}
		// The host follows the same network-type split as the rest of the screen; on neither
		// network it is left unchanged.
		if (DeviceUtils.isHotspotWifi())
		{
			ftpOption.setHost(DeviceUtils.cameraHost("192.168.42.1"));
		}
		else if (DeviceUtils.isDeviceWifi())
		{
			ftpOption.setHost(DeviceUtils.cameraHost("10.15.12.1"));
		}
		
		// The upload blocks, so it runs on its own thread, and each callback hops to the UI thread
		// before touching views.
		Thread ftpThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ftpOption.upload(firmwareFile, 0, new FTPOption.TransferCallback()
				{
					@Override
					public void onProgress(final String type, final long buffer, final File file)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The success event shows the complete percentage and starts
								// verification with the MD5 read at startup.
								if (type == "ftp upload success")
								{
									progressText.setText(String.valueOf((file.length() * 100) / file.length()) + "%");
									checkFirmware(firmwareMd5);
								}
								else if (type == "ftp upload loading")
								{
									// The loading event shows bytes sent as a share of file size;
									// for example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25%.
									progressText.setText(String.valueOf((buffer * 100) / file.length()) + "%");
								}
								else if (type == "ftp upload tail")
								{
									// uploadCancelled is set before disconnecting, so a transfer
									// the user aborted does not also raise a failure dialog.
									if (!uploadCancelled)
									{
										showUploadFailDialog();
									}
								}
							}
						});
					}
				});
			}
		});
		
		ftpThread.start();
	}
	
	private void prepareTipAndAnimation()
	{
		// The expected MD5 and the local firmware path both come from shared state captured once
		// here, before the file check in onCreate.
		firmwareMd5 = FirmwareUpgradeManager.getInstance().getUpgradeInfo().md5;
		firmwareFile = new File(FileRepository.firmwarePath);

		String tipStr = getResources().getString(R.string.camera_upload_tip);
		String podcast = "1234567890";
		SpannableString msp = new SpannableString(tipStr);
		int index = tipStr.indexOf(podcast);

		// the placeholder digits inside the tip get the highlight color
		msp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_dark_color1)), 0, tipStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The highlight covers the first occurrence of the digit string, drawn over the dark
		// colour that spans the whole tip.
		msp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_select1)), index, index + podcast.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		cameraUpdateTip.setText(msp);

		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		// slideInAnimation is shared. It first slides in the tip, and when it ends, knowButton is
		// shown 500 ms later using the same animation. The visibility check stops the chain on the
		// second end, when the button is already visible.
		slideInAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (knowButton.getVisibility() != View.VISIBLE)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							knowButton.setVisibility(View.VISIBLE);
							knowButton.startAnimation(slideInAnimation);
						}
					}, 500);
				}
			}
		});
	}
	
	private void bindViews()
	{
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		progressText = (TextView) findViewById(R.id.text_progress);
		cancelButton.setOnClickListener(this);
		uploadLayout = (LinearLayout) findViewById(R.id.upload_layout);
		cameraLayout = findViewById(R.id.camer_layout);
		loadingImage = (ImageView) findViewById(R.id.btn_loading);

		upgradeCameraText = (TextView) findViewById(R.id.text_upgrade_camera);
		cameraUploadImage = (ImageView) findViewById(R.id.upload_to_camera_img);
		cameraUpdateTip = (TextView) findViewById(R.id.camera_update_tip);

		knowButton = (Button) findViewById(R.id.btn_i_know);
		knowButton.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed()
	{
		// Before success, back asks to confirm cancelling; after success it returns to the main
		// screen.
		if (!upgradeSucceeded)
		{
			showCancelDialog();
		}
		else
		{
			backToMain();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == cancelButton)
		{
			HiKActionEvent.onEvent(this, HiKActionEvent.CANCEL_UPLOAD);
			showCancelDialog();
		}
		else if (v == knowButton)
		{
			backToMain();
		}
	}
	
	private void cancelUpload()
	{
		// The flag is raised before disconnecting, so the tail callback that the disconnect may
		// trigger is ignored.
		uploadCancelled = true;
		if (ftpOption != null)
		{
			ftpOption.disconnect();
		}
		finish();
	}
	
	private void showCancelDialog()
	{
		String msg = getResources().getString(R.string.suer_cancel_upload_firmware);
		DialogHelper.showDialog(this, msg, getResources().getString(R.string.ok), getResources().getString(R.string.cancel), false, false, null, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Button id 0 only closes the dialog; id 1 closes it and cancels the upload.
				switch (v.getId())
				{
					case 0:
					{
						DialogHelper.dismissDialog(DeviceFirmWareUpLoadActivity.this);
						break;
					}
					case 1:
					{
						DialogHelper.dismissDialog(DeviceFirmWareUpLoadActivity.this);
						cancelUpload();
						break;
					}
				}
			}
		});
	}
	
	private void backToMain()
	{
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
		// and the activities above it are closed.
		Intent intent = new Intent(getHostActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getHostActivity().startActivity(intent);
	}
	
	private void showUploadFailDialog()
	{
		// The message depends on whether the device status is still normal, so a dropped
		// connection gets its own wording.
		String msg = getResources().getString(DeviceUtils.isStatusNormal() ? R.string.camera_firmware_upload_fail : R.string.camera_firmware_upload_fail_by_disconnect);
		DialogHelper.showDialog(this, msg, getResources().getString(R.string.ok), null, false, false, null, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					// Only button id 1 is handled, and it always leads back to the main screen.
					case 1:
					{
						DialogHelper.dismissDialog(DeviceFirmWareUpLoadActivity.this);
						backToMain();
						break;
					}
				}
			}
		});
	}
	
	private void showUploadSuccess()
	{
		// The pending-upgrade flag is cleared as soon as success is shown.
		FirmwareUpgradeManager.getInstance().setUpgradeFlag(false);
		uploadLayout.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		cameraUploadImage.setVisibility(View.VISIBLE);

		// The single array is reused for both lookups, and only the window Y values are kept. For
		// example, Y 300 for the upload image and 800 for the loading image make the image move
		// from delta 300 to delta 800.
		int[] xy = new int[2];

		cameraUploadImage.getLocationInWindow(xy);
		int beforeHeight = xy[1];

		loadingImage.getLocationInWindow(xy);
		int afterHeight = xy[1];

		playFlyAnimation(cameraUploadImage, beforeHeight, afterHeight);
	}

	private void playFlyAnimation(final View view, float fromY, float toY)
	{
		final Animation rotateAnimation = AnimationUtils.loadAnimation(DeviceFirmWareUpLoadActivity.this, R.anim.rotate);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, fromY, toY);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation arg0)
			{
			}

			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				view.clearAnimation();
				view.setVisibility(View.GONE);
				cameraLayout.setVisibility(View.VISIBLE);

				loadingImage.setVisibility(View.VISIBLE);
				loadingImage.startAnimation(rotateAnimation);

				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						cameraLayout.setVisibility(View.GONE);
						cameraUpdateTip.setVisibility(View.VISIBLE);
						cameraUpdateTip.startAnimation(slideInAnimation);
					}
				}, 2000);
			}
		});
		view.startAnimation(translateAnimation);
	}
}
