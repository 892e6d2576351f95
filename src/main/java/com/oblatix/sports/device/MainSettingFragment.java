/*
 * Shows the device settings as a list and lets the user change them: each row is an on/off switch,
 * an option row that opens a SettingSubFragment, or an action such as Change_Wifi or Format. Rows
 * are built once from the setting_s1 XML resource, and switch and option rows appear only when the
 * application-wide settings map holds their key. Each change is queued in the inherited items list
 * and sent by loadAsync, which runs runInBackground. For the listed message types, handleErrorCode
 * signals waitObject on success, and onDataLoaded then acts on the command of the last response.
 * Posting message 1 to the handler redraws the list, and a Wi-Fi change ends in reconnectWifi,
 * which waits on waitObject before checking deviceStatus.
 */
package com.oblatix.sports.device;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.util.CacheManager;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.InputLengthFilter;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MainSettingFragment extends BaseSetttingFragment implements
		OnClickListener, OnItemClickListener {
	private ListView settingListView = null;
	private SettingAdapter settingAdapter = null;
	private LayoutInflater layoutInflater = null;

	/**
	 * Makes the first device query (SSID plus commands 260 and 3) run once per fragment instance;
	 * when the view is built again while connected, the list is only redrawn from cached values.
	 */
	private boolean dataLoaded = false;
	private WifiManager wifiManager;
	/**
	 * Current network name with any surrounding quotes removed; shown in the Change_Wifi row and
	 * passed to reconnectWifi after command 1538 succeeds.
	 */
	private String wifiSsid;
	private String wifiPassword;
	private String wifiPasswordConfirm;
	private Dialog wifiDialog;
	/**
	 * Rows in XML order after filtering; filled only in onCreate and read directly by the adapter,
	 * so refreshing the list never re-reads the XML.
	 */
	private ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();

	// builds the settings list view
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {
		settingActivity.connectHelpDialog = false;

		layoutInflater = mInflater;
		View mLayout = mInflater.inflate(R.layout.setting, null);
		settingListView = (ListView) mLayout.findViewById(R.id.list_setting);
		settingListView.setOnItemClickListener(this);

		topbar = (Topbar) mLayout.findViewById(R.id.topbar);
		topbar.setOnTopbarClickListener(this);
		topbar.setTitle(R.string.setting);
		// The adapter is kept in a field, so a view built again attaches the same adapter over the
		// same items.
		if (settingAdapter == null) {
			settingAdapter = new SettingAdapter();
		}
		settingListView.setAdapter(settingAdapter);
		// When no device is connected, nothing is requested and rows show whatever the settings
		// map already holds.
		if (DeviceUtils.isConnectedToDevice() && !dataLoaded) {
			dataLoaded = true;
			loadCurrentSsid();
			requestDeviceInfo();
		} else if (DeviceUtils.isConnectedToDevice() && dataLoaded) {
			settingAdapter.notifyDataSetChanged();
		}

		return mLayout;
	}

	// loads the setting item definitions
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadSettingItems();
		Logger.debug("MainSettingFragment", "onCreate--MainSettingFragment");
	}

	private void loadSettingItems(){
		try{
			// Each start tag other than the root "resources" becomes one item; attribute names
			// type, key and value are matched case-insensitively, and value becomes the title.
			XmlResourceParser xmlResourceParser = getResources().getXml(R.xml.setting_s1);  
			int eventType = xmlResourceParser.getEventType();
			while(eventType != XmlResourceParser.END_DOCUMENT){
				if(eventType == XmlResourceParser.START_TAG) {
					if(!"resources".equals(xmlResourceParser.getName())) {
						SettingItem item = new SettingItem();
						int count = xmlResourceParser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							if (xmlResourceParser.getAttributeName(i)
									.equalsIgnoreCase("type")) {
								// A non-numeric type throws, and the catch below ends parsing,
								// keeping only the items added before it.
								item.type = Integer.parseInt(xmlResourceParser
										.getAttributeValue(i));
							}  
							if (xmlResourceParser.getAttributeName(i)
									.equalsIgnoreCase("key")) {
								item.key = xmlResourceParser.getAttributeValue(i); 
							}
							if (xmlResourceParser.getAttributeName(i)
									.equalsIgnoreCase("value")) {
								item.title = xmlResourceParser
										.getAttributeValue(i);
							}
						}
						// type -1 is a divider; consecutive dividers are collapsed
						if (item.type == -1) {
							// A leading divider is kept; for divider, switch, divider, divider the
							// last one is dropped because the previous kept row is already a
							// divider.
							if (settingItems.size() <= 0) {
								settingItems.add(item);
							} else if (settingItems.get(settingItems
									.size() - 1).type != -1) {
								settingItems.add(item);
							}
						} else {
							// Types 2 and up are always kept, while 0 and 1 need their key in the
							// settings map; so for divider, unsupported option, divider the second
							// divider is dropped, as the hidden row left a divider last.
							if (item.type >= 2) {
								settingItems.add(item);
							} else {
								if (DomorApplication.getInstance().settings
										.containsKey(item.key)) {
									settingItems.add(item);
								}
							}
						}
					}
				}
				// next() advances the parser, and the event type is read again for the loop test.
				xmlResourceParser.next();
				eventType = xmlResourceParser.getEventType();
			}
			xmlResourceParser.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void showChangeWifiDialog(final String ssid) {

		wifiDialog = new Dialog(settingActivity, R.style.ShareDialog);
		final View view = LayoutInflater.from(settingActivity).inflate(
				R.layout.set_info_dialog, null);
		final EditText wifiSsidEdit = (EditText) view
				.findViewById(R.id.set_wifi_ssid);
		final EditText wifiPasswordEdit = (EditText) view
				.findViewById(R.id.set_wifi_password);
		wifiSsidEdit.setText(ssid);
		// The SSID field gets a limit of 32 and the key field a limit of 63, each passed with its
		// own pattern and message strings to InputLengthFilter.
		wifiSsidEdit.setFilters(new InputFilter[] { new InputLengthFilter(
				settingActivity, "^[^a-zA-Z0-9_-]+$", 32,
				R.string.publish_video_title_text_limit,
				R.string.wifi_ssid_title_length_limit) });
		wifiPasswordEdit.setFilters(new InputFilter[] { new InputLengthFilter(
				settingActivity, "^[^a-zA-Z0-9_-]+$", 63,
				R.string.wifi_password_text_limit,
				R.string.wifi_password_length_limit) });

		view.findViewById(R.id.cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						wifiDialog.dismiss();						
					}
				});
		view.findViewById(R.id.ensure).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View clicked) {
						// The ssid and tempWifiSsid values, and likewise the two key values, hold
						// the same trimmed text.
						String intentSsid = wifiSsidEdit.getText().toString()
								.trim();
						String intentPwd = wifiPasswordEdit.getText()
								.toString().trim();
						String tempWifiSsid = wifiSsidEdit.getText().toString()
								.trim();
						String tempWifiPassword = wifiPasswordEdit.getText()
								.toString().trim();
						Logger.debug("MainSettingFragment", "mWifiSIID=="
									+ wifiSsid);
							Logger.debug(
									"MainSettingFragment",
									"mWifiPassword==***"
											+ "   mWifiPasswordEnsure==***");
						// With an empty SSID, an error dialog opens whose button with id 1 closes
						// it, and the edit dialog stays open.
						if (intentSsid == null || intentSsid.equals("")) {
							DialogHelper.showDialog(
									settingActivity,
									settingActivity
											.getResources()
											.getString(
													R.string.wifi_ssid_cannot_is_null),
									settingActivity.getResources().getString(
											R.string.ok), null, false, false,
									null, new OnClickListener() {
										@Override
										public void onClick(View v) {
											switch (v.getId()) {
											case 1:
												DialogHelper
														.dismissDialog(settingActivity);
												break;
											}
										}
									});
						} else if (intentPwd == null || intentPwd.equals("")
								|| !(intentPwd.length() < 8)) {
							// Reached when the key is empty or has 8 or more characters; "abc123"
							// (6) goes to the length message instead. The lookup uses the name the
							// dialog opened with, and when no saved entry matches, nothing happens
							// and the dialog stays open.
							WifiConfiguration tempConfig = findConfiguredNetwok(ssid);
							if (tempConfig != null) {
									wifiSsid = tempWifiSsid;
									wifiPassword = tempWifiPassword;
									wifiPasswordConfirm = wifiPasswordConfirm;
								// Saved Wi-Fi entries keep the name and key inside double quotes,
								// so Cam is stored as "Cam" with the quote characters included.
								tempConfig.SSID = "\"" + wifiSsid + "\"";
								// An empty key leaves the saved key unchanged, and an empty key is
								// still sent to the device.
								if (!wifiPassword.equals("")) {
									tempConfig.preSharedKey = "\""
											+ wifiPassword + "\"";
								}
								// The saved entry now carries the new name, so reconnectWifi,
								// which searches by wifiSsid, finds it.
								wifiManager.updateNetwork(tempConfig);
								wifiDialog.dismiss();	
								// Leads to command 1538; its response goes to onDataLoaded, which
								// calls reconnectWifi with these two fields.
								sendWifiConfig(wifiSsid, wifiPassword);
							}

						} else {
							DialogHelper
									.showDialog(settingActivity,
											settingActivity
													.getResources()
													.getString(
															R.string.wifi_password_length_limit),
											settingActivity.getResources()
													.getString(R.string.ok),
											null, false, false, null,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													switch (v.getId()) {
													case 1:
														DialogHelper
																.dismissDialog(settingActivity);
														break;
													}
												}
											});
						}
					}
				});

		wifiDialog.setContentView(view);		
		wifiDialog.show();
		// Width is set after show() to five sixths of the display width in integer math, so 1080
		// becomes 900.
		Display display = settingActivity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = wifiDialog.getWindow().getAttributes();
		Point outSize = new Point();
		
		display.getSize(outSize);
		lp.width = outSize.x * 5 / 6;
	
	    wifiDialog.getWindow().setAttributes(lp);			
	}

	@Override
	protected void dispatchMessage(Message msg) {
		// Message 1 creates and attaches the adapter when there is none; otherwise it redraws the
		// rows.
		switch (msg.what) {
		case 1:
			if (settingAdapter == null) {
				settingAdapter = new SettingAdapter();
				settingListView.setAdapter(settingAdapter);
			} else {
				settingAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	/**
	 * Compares against the quoted form of the name and returns the first match, or null when
	 * nothing matches or the saved-network list is null.
	 */
	private WifiConfiguration findConfiguredNetwok(String ssid) {
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list != null) {
			for (WifiConfiguration i : list) {
				if (i.SSID.equals("\"" + ssid + "\""))
					return i;
			}
		}
		return null;
	}
	/**
	 * Also sets wifiManager, which findConfiguredNetwok and the confirm handler use; a name
	 * reported as "Cam" (with quotes) becomes Cam, and a name without a leading quote is kept as
	 * it is.
	 */
	protected String loadCurrentSsid() {
		wifiManager = (WifiManager) settingActivity.getSystemService(
				Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String tempSsid = wifiInfo.getSSID();
				if (tempSsid.startsWith("\"")) {
					wifiSsid = tempSsid.subSequence(1,
							tempSsid.length() - 1).toString();
				} else {
					wifiSsid = wifiInfo.getSSID();
		}
				
		return wifiSsid;
	}
	
	protected void reconnectWifi(final String ssid, final String param) {
		// Returned when waitObject is signalled; a timeout returns -1.
		final int wcgID = 0;
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				settingActivity.loadingDialog = true;
				LoadingDialog.show(settingActivity, DomorApplication.getContext().getString(R.string.reconnnecting_net), false, false, null);
				
			}

			@Override
			protected Integer doInBackground(Void... params) {				
				wifiManager = (WifiManager) settingActivity.getSystemService(Context.WIFI_SERVICE);
				Logger.debug("MainSettingFragment", "reConnectWifi SSID = "+ssid);
				// With a saved entry, it waits 2000 ms and then re-adds and enables that entry
				// with disableOthers true; with none, it builds a new hidden WPA-PSK entry that
				// allows both TKIP and CCMP.
				WifiConfiguration wifiConfig = findConfiguredNetwok(ssid);
				Logger.debug("MainSettingFragment", "tempConfig===null"+(wifiConfig==null));
				if (wifiConfig != null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int a = wifiManager.addNetwork(wifiConfig);
					boolean b = wifiManager.enableNetwork(a, true);
					Logger.debug("MainSettingFragment", "a--" + a);
					Logger.debug("MainSettingFragment", "b--" + b);
				} else {
					WifiConfiguration wc = new WifiConfiguration();
					wc.allowedAuthAlgorithms.clear();
					wc.allowedGroupCiphers.clear();
					wc.allowedKeyManagement.clear();
					wc.allowedPairwiseCiphers.clear();
					wc.allowedProtocols.clear();
					wc.SSID = "\"" + ssid + "\"";
					wc.preSharedKey = "\"" + param + "\"";
					wc.hiddenSSID = true;
					wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);			
					wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);						
					wc.status = WifiConfiguration.Status.ENABLED;
					int a = wifiManager.addNetwork(wc);
					boolean b = wifiManager.enableNetwork(a, true);
					Logger.debug("MainSettingFragment", "a--" + a);
					Logger.debug("MainSettingFragment", "b--" + b);
				}
				// Blocks this background thread on waitObject with a limit of 40000;
				// handleErrorCode signals it when a successful device response for a listed type
				// arrives.
				if(waitObject.waitFor(40000)) {
					return wcgID;
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				LoadingDialog.dismiss(settingActivity);
				settingActivity.loadingDialog = false;
				// A non-zero deviceStatus shows a disconnect toast and returns to MainActivity,
				// clearing the activities above it; zero stays on this screen.
				if (settingActivity.deviceStatus != 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(getActivity(), R.string.camera_disconnect);
							Intent intent = new Intent(getActivity(),
									MainActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}
	
	// sends the new SSID and key to the camera
	protected void sendWifiConfig(final String ssid, final String param) {
		// items is shared by every request this class sends, so it is cleared first and only this
		// command goes out.
		items.clear();
		// Name and key go in one value separated by a line break, for example SSID=Cam, then
		// "\n\r", then KEY=secret123.
		items.add(new DeviceRequest(
				1538, "SSID=" + ssid + "\n\r"
						+ "KEY=" + param, null));
		loadAsync(items, R.string.isloading);
	}
	
	@Override
	protected void onDataLoaded(ArrayList<DeviceRequest> resp) {
		// Only the command of the last response decides the action, and an empty response list
		// does nothing.
		if (resp.size() > 0) {
			switch (resp.get(resp.size() - 1).getCommand()) {
			case 1538:
				reconnectWifi(wifiSsid, wifiPassword);
				break;
			case 2:
			case 3:
				if (resp.get(resp.size() - 1).getKey() == null) {
					break; // a query with no setting key: nothing to flip
				}
				// flip the cached on/off value of the setting
				if ("off".equals(DomorApplication.getInstance().settings.get(resp.get(resp.size() - 1).getKey()))) {
					DomorApplication.getInstance().settings.put(resp.get(resp.size() - 1).getKey(), "on");
				} else {
					DomorApplication.getInstance().settings.put(resp.get(resp.size() - 1).getKey(), "off");
				}
				if (settingAdapter != null) {
					settingAdapter.notifyDataSetChanged();
				}
				break;

			case 4:
			case 262:
			case 1281:
				// Clearing runs on a new thread that is not awaited, so the toast and refresh
				// event are posted right away.
				new Thread(new Runnable() {
					@Override
					public void run() {
						CacheManager.clearCache(getActivity(), ImageCacheService.CACHE_NAME);
						FileRepository.clearCache();
						FileRepository.clearFileList();
					}
				}).start();
				ToastUtil.show(settingActivity, R.string.formating_sdcard_success);
				EventBusUtils.postRefresh();
				break;

			case 8:
				settingActivity.updateDeviceState();
				break;
			case 9:
				// Reuses message 1 to redraw the list from the current settings map.
				handler.sendEmptyMessage(1);
				break;
			}
		}
	}
	

	
	/**
	 * Sent in order, 260 and then 3; runInBackground stops at the first negative result, and the
	 * JSON for 3 reaches setDeviceInfo through handleErrorCode.
	 */
	protected void requestDeviceInfo(){
		items.clear();
		items.add(new DeviceRequest(260, null, null));
		items.add(new DeviceRequest(3, null, null));
		loadAsync(items, R.string.isloading);
	}
	
	@Override
	protected int runInBackground(ArrayList<DeviceRequest> request) {
		// Gives the result of the last command sent, or the first negative one; an empty request
		// list gives -1.
		int msgType = -1;
		for (int i = 0; i < request.size(); i++) {
			msgType = sendCommand(request.get(i).getCommand(), request.get(i)
					.getValue(), request.get(i).getKey());
			if (msgType < 0) {
				break;
			}
		}
		return msgType;
	}
	
	/**
	 * Button id 1 sends command 4 with value "D", and onDataLoaded clears the local caches on its
	 * success; button id 0 only closes the dialog.
	 */
	public void showFormatSdcardDialog() {
		DialogHelper.showDialog(settingActivity, getString(
				R.string.format_sdcard),
				getString(R.string.ok), getString(R.string.cancel), true, true, null, new OnClickListener() {
					@Override
					public void onClick(View v) {

						switch (v.getId()) {
						case 1:
							DialogHelper.dismissDialog(settingActivity);
							items.clear();
							items.add(new DeviceRequest(
									4,
									"D", null));
							loadAsync(items, R.string.formating_sdcard);
							break;
						case 0:
							DialogHelper.dismissDialog(settingActivity);
							break;
						}
					}
				});

	}

	/**
	 * Reads settingItems and the settings map on every getView, so notifyDataSetChanged is enough
	 * after either one changes.
	 */
	private class SettingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (settingItems == null || settingItems.size() <= 0) ? 0 : settingItems
					.size();
		}

		@Override
		public Object getItem(int position) {
			return settingItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the position plus one, so the first row has id 1.
			return position + 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			SettingItem settingItem = settingItems.get(position);
			// Every row inflates the same layout holding both the divider and the normal part; the
			// holder keeps the lookups, and the type picks which part shows.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.setting_item1, null);
				viewHolder.normalLayout = (RelativeLayout) view
						.findViewById(R.id.setting_item_nomal);
				viewHolder.dividerLayout = (RelativeLayout) view
						.findViewById(R.id.setting_item_divider);
				viewHolder.titleView = (TextView) view
						.findViewById(R.id.text_setting_title);
				viewHolder.switchButton = (Button) view
						.findViewById(R.id.btn_switch);
				viewHolder.arrowImage = (ImageView) view
						.findViewById(R.id.next_arrow_img);
				viewHolder.infoView = (TextView) view
						.findViewById(R.id.text_setting_info);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			if (settingItem.type == -1) {
				viewHolder.dividerLayout.setVisibility(View.VISIBLE);
				viewHolder.normalLayout.setVisibility(View.GONE);
			} else {
				viewHolder.dividerLayout.setVisibility(View.GONE);
				viewHolder.normalLayout.setVisibility(View.VISIBLE);
				viewHolder.titleView.setText(settingItem.title);
				// Shows the stored value, or its label when optionLabels has one; a value with no
				// label is shown as it is.
				if (settingItem.type == 0) {
					viewHolder.switchButton.setVisibility(View.GONE);
					viewHolder.arrowImage.setVisibility(View.VISIBLE);
					String parentVaue = DomorApplication.getInstance().settings.get(settingItem.key);
					String parentVaue1 = parentVaue;
					if (DomorApplication.getInstance().optionLabels.containsKey(parentVaue)) {
						parentVaue1 = DomorApplication.getInstance().optionLabels.get(parentVaue);
					}

					viewHolder.infoView.setText(parentVaue1);
					viewHolder.infoView.setVisibility(View.VISIBLE);
				} else if (settingItem.type == 1) {
					viewHolder.switchButton.setVisibility(View.VISIBLE);
					viewHolder.arrowImage.setVisibility(View.GONE);
					viewHolder.infoView.setVisibility(View.GONE);
					viewHolder.switchButton.setTag(settingItem);
					viewHolder.switchButton.setVisibility(View.VISIBLE);
					viewHolder.switchButton
							.setBackgroundResource("off".equals(DomorApplication
									.getInstance().settings.get(settingItem.key)) ? R.drawable.off_normal
									: R.drawable.on_normal);
					viewHolder.switchButton.setOnClickListener(MainSettingFragment.this);
				} else if (settingItem.type == 2) {
					viewHolder.arrowImage.setVisibility(View.VISIBLE);
					viewHolder.switchButton.setVisibility(View.GONE);
					viewHolder.infoView.setVisibility(View.GONE);

					if (settingItem.key.equals("Change_Wifi")) {
						viewHolder.infoView.setVisibility(View.VISIBLE);
						viewHolder.arrowImage.setVisibility(View.VISIBLE);
						viewHolder.infoView.setText(wifiSsid);
					}
				}
			}
			return view;
		}
	}

	private class ViewHolder {
		private RelativeLayout dividerLayout;
		private RelativeLayout normalLayout;
		private TextView titleView;
		private Button switchButton;
		private ImageView arrowImage;
		private TextView infoView;
	}

	/**
	 * The type comes from the XML: -1 is a divider, 0 an option row, 1 a switch and 2 an action or
	 * sub-screen.
	 */
	private static class SettingItem {
		public String key;
		public String title;
		public int type;
	}
	/**
	 * Only switch buttons carry a SettingItem tag, so other views that reach this listener are
	 * ignored. The new value is the opposite of the cached one and is sent with command 2 under
	 * the item's key.
	 */
	@Override
	public void onClick(View view) {							   
		SettingItem item = (SettingItem) view.getTag();	
		if (item != null) {
			String onText = DomorApplication.getInstance().settings.get(item.key);
			if ("off".equals(onText)) {
				onText = "on";
			} else {
				onText = "off";
			}
			final String mKey = item.key;
			final String mValue = onText;
			items.clear();
			if (mKey != null) {
				// turning on the G-sensor needs a confirmation first
				if ("off".equals(DomorApplication.getInstance().settings.get(item.key)) && 
						(((SettingItem)(SettingItem)((Button)view).getTag()).key.equals("G_Sensor"))) {
					DialogHelper.showDialog(settingActivity, settingActivity
							.getResources().getString(R.string.g_sensor_des),
									settingActivity.getResources().getString(R.string.g_sensor_on),
									settingActivity.getResources().getString(R.string.cancel), true, true, null, new OnClickListener() {

										@Override
										public void onClick(View paramView) {
											DialogHelper.dismissDialog(settingActivity);

											// The dialog closes for any button, but only id 1
											// sends the request.
											switch (paramView.getId()) {
											case 1:
												items.add(new DeviceRequest(
														2,
														mValue,
														mKey));
												loadAsync(items, R.string.isoptioning);
												break;
											}

										}
									});
				} else {

					items.add(new DeviceRequest(
							2,
							mValue,
							mKey));
					loadAsync(items, R.string.isoptioning);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		try {
			
			// Option rows and type 2 rows other than Change_Wifi and Format open a
			// SettingSubFragment with the key, title and type, replacing empty_frame on the back
			// stack; switch rows and dividers do nothing here.
			SettingItem item = settingItems.get(position);
			if(item.type==0) {
				SettingSubFragment fragment = new SettingSubFragment();
				Bundle args = new Bundle();
				args.putString("parent_key", item.key);
				args.putString("parent_title", item.title);
				args.putInt("parent_view_type", item.type);
				
				fragment.setArguments(args);
				
				getFragmentManager().beginTransaction()
						.replace(R.id.empty_frame,
								fragment).addToBackStack(null).commit();
			}else if(item.type==2) {
				if ("Change_Wifi".equals(item.key)) {
					showChangeWifiDialog(wifiSsid);
				}else if("Format".equals(item.key)){
					showFormatSdcardDialog();
				}else{
					SettingSubFragment fragment = new SettingSubFragment();
					Bundle args = new Bundle();
					args.putString("parent_key", item.key);
					args.putString("parent_title", item.title);
					args.putInt("parent_view_type", item.type);
					
					fragment.setArguments(args);
					
					getFragmentManager().beginTransaction()
							.replace(R.id.empty_frame,
									fragment).addToBackStack(null).commit();
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// returns false once a successful response has been handled
	@Override
	public boolean handleErrorCode(JSONObject data, int msgType, int errorCode) {
		// Stores the code for the superclass; a non-zero code returns true without signaling, so
		// this response does not release a thread waiting on waitObject.
		resultCode = errorCode;
		if (resultCode == 0) {
			switch (msgType) {
			case 2:
			case 8:
			case 9:
			case 260:
			case 514:
			case 770:
			case 1538:
				waitObject.signal();
				break;
				
			case 4:
			case 262:
			case 1281:
				waitObject.signal();			
				break;

			case 3:
				// The device info JSON is handed to the activity before the signal, so it is
				// stored by the time the waiting thread continues.
				final JSONObject response = data;
				settingActivity.setDeviceInfo(response);
				waitObject.signal();
				break;
			case 257:
				waitObject.signal();
				// Also posts message 1, so the list is redrawn after this response.
				handler.sendEmptyMessage(1);
				break;
			default:
				break;
			}
			return false;
		}
		return true;
	}

	// refreshes the list
	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every resume, so the rows show the settings map as it stands when this screen
		// returns.
		handler.sendEmptyMessage(1);
	}

}
