/*
 * Monitors whether the camera is powered while on device Wi-Fi and shows an overlay while it is
 * off or in USB PC mode. startMonitoring marks power as off and starts a thread that queries
 * device status every two seconds. The thread stops once PowerON reads "Yes", the device Wi-Fi is
 * lost or setStopped(true) is called. A "Yes" also stores the device type and, on the UI thread,
 * restarts the application's power state. powerOff sends a power-off request when the camera is on
 * and otherwise calls powerOn on a new thread.
 */
package com.oblatix.sports.device.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.international.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerStateController
{
	public volatile boolean powerOn = true;
	private boolean stopped = false;
	private RelativeLayout overlayLayout;
	private TextView shutDownText;
	private Activity activity;
	private volatile boolean polling;

	public PowerStateController(Activity activity, RelativeLayout overlayLayout)
	{
		this.activity = activity;
		this.overlayLayout = overlayLayout;
		shutDownText = (TextView) this.overlayLayout.findViewById(R.id.text_shut_down);
	}
	
	private void startPolling()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The condition is re-checked after each sleep and query, so stopping or losing
				// Wi-Fi takes effect within one two-second cycle.
				while (!stopped && DeviceUtils.isDeviceWifi() && !powerOn)
				{
					polling = true;
					try
					{
						Thread.sleep(2 * 1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					String info = DeviceUtils.queryStatus();
					Logger.debug("haha", "info = " + info);
					JSONObject json = null;
					try
					{
						json = new JSONObject(info);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// An unparseable reply or any value other than "No" or "Yes" leaves powerOn
					// unchanged, so polling continues.
					String power = "";
					if (json != null)
					{
						power = json.optString("PowerON");
					}
					if ("No".equals(power))
					{
						powerOn = false;
					}
					else if ("Yes".equals(power))
					{
						powerOn = true;
						// Spaces are stripped before the type is stored, so "A B" becomes "AB".
						String type = json.optString("Devicetype").replace(" ", "");
						DeviceUtils.setAddress(type);
						Logger.debug("haha", "device type = " + type);
						
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								updateShutDownView();
							}
						});
					}
				}
			}
		}).start();
	}
	
	private void updateShutDownView()
	{
		// Once stopped, or off device Wi-Fi, the overlay is left as it is.
		if (stopped || !DeviceUtils.isDeviceWifi())
		{
			return;
		}
		
		if (powerOn)
		{
			DomorApplication.getInstance().powerState.start(0);
		}
		else
		{
			overlayLayout.setVisibility(View.VISIBLE);
			shutDownText.setText(R.string.camera_shut_down);
		}
	}
	
	public void startMonitoring()
	{
		// powerOn must be false before the thread starts, or the loop condition fails at once and
		// no polling happens.
		powerOn = false;
		startPolling();

		updateShutDownView();
	}

	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	public void showUsbPcMode()
	{
		overlayLayout.setVisibility(View.VISIBLE);
		shutDownText.setText(R.string.camera_usb_pc);
	}

	public void hideOverlay()
	{
		if (overlayLayout.getVisibility() == View.VISIBLE)
		{
			overlayLayout.setVisibility(View.GONE);
		}
	}

	public void powerOff()
	{
		if (powerOn)
		{
			DeviceRequestTask deviceRequestTask = new DeviceRequestTask(activity, new DeviceRequest(4096, "PowerOff", null), new ResponseListener()
			{
				@Override
				public void onResponse(JSONObject json)
				{
				}
			});
			deviceRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					DeviceUtils.powerOn();
				}
			}).start();
		}
	}

	public void hideWaiting()
	{
		// polling becomes true only inside the loop, so this acts once per monitoring run and only
		// after polling began. It resets the flag, hides the overlay and reloads the preview,
		// which requires the host activity to be an S5CameraActivity.
		if (polling)
		{
			polling = false;
			overlayLayout.setVisibility(View.GONE);
			
			((S5CameraActivity) activity).reloadPreview();
		}
	}
}
