/*
 * Shows one device setting as a list and talks to the connected camera to fill it and change it.
 * onCreate reads parent_key, parent_title and parent_view_type from the arguments. If a device is
 * connected, onCreateView queues DeviceRequest commands for that key and hands them to loadAsync.
 * runInBackground sends queued commands in order, and each reply reaches handleErrorCode, which
 * fills items2, currentValue and permission and signals waitObject. onDataLoaded stores the chosen
 * value in DomorApplication.settings and posts message 1, on which dispatchMessage builds or
 * refreshes SettingAdapter; tapping a different option sends a set command.
 */
package com.oblatix.sports.device;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置子菜单
 */
public class SettingSubFragment extends BaseSetttingFragment implements AdapterView.OnItemClickListener {
	private ListView listView = null;
	private SettingAdapter adapter = null;
	private LayoutInflater inflater = null;

	/** 设置项对应的标题 */
	private String parentTitle = null;
	/** 选项key */
	private String parentKey = "";
	/** [0-普通选择项,2-纯显示] */
	private int parentViewType = 0;
	/** 当前设置项的值 */
	private String currentValue;
	/** 列表显示的选项 */
	private ArrayList<String> items2 = null;
	/**
	 * Row that shows the check mark; -1 until getView meets currentValue among the options or the
	 * user taps a row.
	 */
	private int selectedIndex = -1;

	private String permission;
	private SimpleDateFormat timeFormat;
	private Date date;
	/**
	 * Kept between replies: the "total" reply only stores totalSpace, and the later "free" reply
	 * derives usedSpace from it.
	 */
	private long totalSpace, freeSpace, usedSpace;
	/**
	 * Static, so all instances share it; onCreate sets it from R.string.mb before any size row is
	 * built.
	 */
	private static String sizeUnit;

	public static final String[] mainKeys = { "Video_Resolution",
			"Record_Mode", "Photo_Size", "Timelapse_Photo", "Burst_Rate" };
	public static final String[] powerKeys = { "Poweron_Mode", "View_Up_Down",
			"Poweroff_Minutes", "Split_Minutes" };
	public static final String[] cameraKeys = { "ISO", "White_Balance",
			"Exposure", "Sharpness", "Scene_Mode", "Meter_Mode", "Contrast",
			"Digital_Effect" };
	protected static final String[] statusKeys = { "App_Status" };

	protected static final int[] recordModeRes = { R.array.record_mode };
	/**
	 * Row titles for the SD card and device info screens: the string at position n labels items2
	 * entry n, so handleErrorCode must append values in this array order.
	 */
	protected static final int[] sdcardStatusRes = { R.array.setting_sdcard_status };
	protected static final int[] deviceInfoRes = { R.array.setting_device_info };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.setting, null);
		listView = (ListView) rootView.findViewById(R.id.list_setting);
		listView.setOnItemClickListener(this);
		topbar = (Topbar) rootView.findViewById(R.id.topbar);
		topbar.setOnTopbarClickListener(this);
		topbar.setTitle(parentTitle);
		// Without a connection nothing is requested and no adapter is set, so the list stays
		// empty.
		if (DeviceUtils.isConnectedToDevice()) {
			loadByParentKey();
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		parentKey = bundle.getString("parent_key");
		parentTitle = bundle.getString("parent_title");
		parentViewType = bundle.getInt("parent_view_type");
		sizeUnit = getString(R.string.mb);
	}

	private void loadByParentKey() {
		// Sd_Card_Status and Device_Info are read-only screens with their own command sets; every
		// other key is treated as an option list.
		if ("Sd_Card_Status".equals(parentKey)) {
			settingActivity.showingSdCardStatus = true;
			requestSdCardStatus();
		} else if ("Device_Info".equals(parentKey)) {
			requestDeviceInfo();
		} else {
			loadDetail(parentKey);
		}
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			dismissLoading();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new SettingAdapter();
				listView.setAdapter(adapter);
			}
			// Rows stay visible but can't be tapped unless the device reported the option as
			// settable.
			listView.setEnabled("settable".equals(permission));
			break;
		}
	}

	private class ViewHolder {
		TextView titleView;
		ImageView selectedImage;
		TextView infoView;
		TextView summaryView;
	}

	private class SettingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items2.size();
		}

		@Override
		public Object getItem(int position) {
			return items2.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are one-based: row 0 has id 1.
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				// Record_Mode rows use a layout with an extra summary line, filled below for the
				// continue and loop options.
				if ("Record_Mode".equals(parentKey)) {
					convertView = inflater.inflate(
							R.layout.setting_item_summray, null);
					holder.summaryView = (TextView) convertView
							.findViewById(R.id.text_setting_summray_title);
				} else {
					convertView = inflater.inflate(R.layout.setting_item4, null);
				}
				holder.titleView = (TextView) convertView
						.findViewById(R.id.text_setting_title);
				holder.selectedImage = (ImageView) convertView
						.findViewById(R.id.image_selected);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.text_setting_info);
				convertView.setTag(holder);
			}
			// 适配循环模式
			if (items2.get(position).equals("continue")) {
				holder.summaryView.setText(settingActivity.getResources()
						.getString(
								R.string.sdcard_warning_info_abount_record_mode_continue));
			} else if (items2.get(position).equals("loop")) {
				holder.summaryView.setText(settingActivity.getResources()
						.getString(
								R.string.sdcard_warning_info_abount_record_mode_loop));
			}
			// Display-only screens pair a title with a value: fixed titles from a string array by
			// position, the parent title for Change_Wifi, or the option's label for other keys.
			if (parentViewType == 2) {
				if ("Sd_Card_Status".equals(parentKey)) {
					holder.infoView.setVisibility(View.VISIBLE);
					holder.titleView
							.setText(getResources().getStringArray(sdcardStatusRes[0])[position]);
					holder.infoView.setText(items2.get(position));
				} else if ("Change_Wifi".equals(parentKey)) {
					holder.infoView.setVisibility(View.VISIBLE);
					holder.titleView.setText(parentTitle);
					holder.infoView.setText(items2.get(position));
				} else if ("Device_Info".equals(parentKey)) {
					holder.infoView.setVisibility(View.VISIBLE);
					holder.titleView
							.setText(getResources().getStringArray(deviceInfoRes[0])[position]);
					holder.infoView.setText(items2.get(position));
				} else {
					// optionLabels maps raw option values to display text; a value with no entry
					// is shown exactly as the device sent it.
					if (DomorApplication.optionLabels.containsKey(items2.get(position))) {
						holder.titleView.setText(DomorApplication.optionLabels.get(items2.get(position)));
					} else {
						holder.titleView.setText(items2.get(position));
					}
				}
			} else {
				if (DomorApplication.optionLabels.containsKey(items2.get(position))) {
					holder.titleView.setText(DomorApplication.optionLabels.get(items2.get(position)));
				} else {
					holder.titleView.setText(items2.get(position));
				}
			}

			// Drawing the row that holds currentValue moves selectedIndex there, so the check mark
			// follows the device's value.
			if (currentValue != null && currentValue.equals(items2.get(position))) {
				selectedIndex = position;
			}
			// Grey text mirrors the disabled list set in dispatchMessage.
			holder.titleView.setTextColor("settable".equals(permission) ? Color.WHITE
					: Color.GRAY);
			if (position == selectedIndex) {
				holder.selectedImage.setVisibility(View.VISIBLE);
			} else {
				holder.selectedImage.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Asks first for the permission and option list (read in case 9), then for the current value
	 * (case 1); the key argument is not used, parentKey is.
	 */
	protected void loadDetail(String key) {
		items.clear();
		items.add(new DeviceRequest(9, parentKey, null));
		items.add(new DeviceRequest(1, null, parentKey));
		loadAsync(items, R.string.isloading);
	}

	@Override
	public boolean handleErrorCode(JSONObject jobj, int errType, int errCode) {
		// resultCode keeps the latest code; a negative code releases the waiting sender at once
		// and is reported handled without parsing.
		resultCode = errCode;
		if (errCode < 0) {
			waitObject.signal();
			return true;
		}
		switch (errType) {
		case 1:
			try {
				currentValue = jobj.getString("param");
				waitObject.signal();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				String type = jobj.getString("type");
				// Set replies for GPS and G_Sensor go on to the base class without a signal here;
				// any other type releases the sender and tells the activity the setting changed.
				if (!"GPS".equals(type) && !"G_Sensor".equals(type)) {
					waitObject.signal();
					settingActivity.onSettingChanged();
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 9:
			try {
				permission = jobj.getString("permission");
				JSONArray optionArray = jobj.getJSONArray("options");
				// The option list is reused across loads and emptied before the new options are
				// added.
				if (items2 == null) {
					items2 = new ArrayList<String>();
				} else if (items2 != null && items2.size() > 0) {
					items2.clear();
				}
				int length = optionArray.length();
				for (int i = 0; i < length; i++) {
					items2.add(optionArray.optString(i));
				}
				waitObject.signal();
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 11:
			try {
				if (items2 == null) {
					items2 = new ArrayList<String>();
				} else if (items2 != null && items2.size() > 0) {
					items2.clear();
				}
				// param holds the object's body without braces, so they are added before parsing.
				// Known fields are appended in setting_device_info order; an absent field is
				// skipped and later values move up one row.
				String param = "{" + jobj.getString("param") + "}";
				JSONObject paramObj = new JSONObject(param);
				if (paramObj.has("serial num")) {
					items2.add(paramObj.getString("serial num"));
				}
				if (paramObj.has("info version")) {
					items2.add(paramObj.getString("info version"));
				}
				if (paramObj.has("firmware version")) {
					items2.add(paramObj.getString("firmware version"));
				}
				if (paramObj.has("wifi version")) {
					items2.add(paramObj.getString("wifi version"));
				}
				if (paramObj.has("wifi bootloader version")) {
					items2.add(paramObj.getString("wifi bootloader version"));
				}
				if (paramObj.has("camera type")) {
					items2.add(paramObj.getString("camera type"));
				}
				waitObject.signal();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				String sd_total_or_free = jobj.getString("type");
				// Needs "total" answered before "free", which requestSdCardStatus ensures by queue
				// order. Example: total 4096000 and free 1024000 give used 3072000, appended as
				// 4000, 3000 and 1000 with sizeUnit, since >> 10 divides by 1024.
				if (sd_total_or_free.equals("total")) {
					totalSpace = jobj.getLong("param");
				} else if (sd_total_or_free.equals("free")) {
					freeSpace = jobj.getLong("param");
					usedSpace = totalSpace - freeSpace;
					items2.add((totalSpace >> 10) + sizeUnit);
					items2.add((usedSpace >> 10) + sizeUnit);
					items2.add((freeSpace >> 10) + sizeUnit);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Signals even when parsing throws, so every reply in the batch releases the
				// sender.
				waitObject.signal();
			}
			break;
		case 6:
			try {
				String number = jobj.getString("type");
				// video_ability is a count of seconds shown as a clock time in GMT+0, e.g. 3725
				// becomes 01:02:05; other types are shown as sent.
				if (number.equals("video_ability")) {
					timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
					timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
					date = new Date();
					date.setTime(Long
							.valueOf(jobj.getString("param")) * 1000);
					items2.add(timeFormat.format(date));
				} else {
					items2.add(jobj.getString("param"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				waitObject.signal();
			}
			break;
		case 13:
			try {
				String ssid = jobj.getString("param");
				if (items2 == null) {
					items2 = new ArrayList<String>();
				} else if (items2 != null && items2.size() > 0) {
					items2.clear();
				}
				items2.add(ssid);
				waitObject.signal();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Carries nothing to read; only the waiting sender is released.
		case 257:
			waitObject.signal();
			break;
		}
		// Cases that did not return early still report the base class's result.
		return super.handleErrorCode(jobj, errType, errCode);
	}

	protected void requestSdCardStatus() {
		items.clear();
		// items2 is emptied here rather than in cases 5 and 6, because those replies only append.
		if (items2 == null) {
			items2 = new ArrayList<String>();
		} else if (items2 != null && items2.size() > 0) {
			items2.clear();
		}
		// Reply order yields items2 as total, used, free, video, video_ability, photo,
		// photo_ability, matching the title positions in setting_sdcard_status.
		items.add(new DeviceRequest(5, null, "total"));
		items.add(new DeviceRequest(5, null, "free"));
		items.add(new DeviceRequest(6, null, "video"));
		items.add(new DeviceRequest(6, null,
				"video_ability"));
		items.add(new DeviceRequest(6, null, "photo"));
		items.add(new DeviceRequest(6, null,
				"photo_ability"));
		loadAsync(items, R.string.isloading);
	}

	@Override
	protected void onDataLoaded(ArrayList<DeviceRequest> items) {
		// Only the option screen (type 0) persists a value: the row at selectedIndex, set by a tap
		// or by getView, becomes currentValue and replaces parentKey's entry in
		// DomorApplication.settings.
		if (this.items.size() > 0) {
			if (parentViewType == 0) {
				if (selectedIndex >= 0) {
					if (!currentValue.equals(items2.get(selectedIndex))) {
						currentValue = items2.get(selectedIndex);
					}
				}
				DomorApplication.getInstance();
				DomorApplication.settings.remove(parentKey);
				DomorApplication.getInstance();
				DomorApplication.settings.put(parentKey, currentValue);
			}
			handler.sendEmptyMessage(1);
		}
	}

	protected void requestDeviceInfo() {
		items.clear();
		items.add(new DeviceRequest(11, null, null));
		loadAsync(items, R.string.isloading);
	}

	@Override
	protected int runInBackground(ArrayList<DeviceRequest> items) {
		int nRet = -1;

		// Commands go out in queue order and the loop stops at the first negative result, which is
		// returned; an empty queue returns -1.
		for (int i = 0; i < items.size(); i++) {
			nRet = sendCommand(items.get(i).getCommand(), items.get(i).getValue(),
					items.get(i).getKey());
			if (nRet < 0) {
				break;
			}
		}

		return nRet;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 2 is the set command; its reply is read in case 2 of handleErrorCode.
		int requestMethod = 2;
		selectedIndex = position;
		switch (parentViewType) {
		case 0:
			// Tapping the value already active sends nothing; on other view types a tap only moves
			// selectedIndex.
			if (!currentValue.equals(items2.get(position))) {
				items.clear();
				DeviceRequest param = new DeviceRequest(requestMethod,
						items2.get(position), parentKey);
				items.add(param);
				loadAsync(items, R.string.isoptioning);
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
