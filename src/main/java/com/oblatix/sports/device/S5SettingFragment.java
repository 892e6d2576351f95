/*
 * Shows a camera's settings as a flat list and sends edits back to the device. When the view is
 * created, a background thread asks the device client for the main setting keys. It fetches each
 * key's details into an S5SettingAbility, flattens them into SettingItem rows, and hands the rows
 * to the ListView on the UI thread. Taps reach either the switch-icon listener or the row
 * listener, and both end in settingChangeListener, which sends the value, re-fetches the affected
 * abilities and rebuilds the rows. The adapter and the row listener share this fragment's
 * settingItems instance, so the rows are cleared and refilled rather than replaced. onAttach must
 * run before onCreateView because it creates the listeners that onCreateView installs.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.CameraClient;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.device.data.GetS5SettingAbilityResult;
import com.oblatix.sports.device.data.S5SettingAbility;
import com.oblatix.sports.device.data.S5SettingRet;
import com.oblatix.sports.device.widget.OptionSelectDialog;
import com.oblatix.sports.device.widget.SubOptionsHelper;
import com.oblatix.sports.device.widget.ValueInputDialog;
import com.oblatix.sports.http.ReflectionUtils;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog2;
import com.oblatix.sports.widget.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class S5SettingFragment extends Fragment {

	private ListView listView = null;
	private SettingAdapter adapter = null;

	/**
	 * The same list object is handed to SettingAdapter and ItemClickListener, so rebuildItems
	 * empties and refills it in place and both keep seeing the current rows.
	 */
	private ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();

	private LayoutInflater inflater = null;
	private S5SettingActivity activity;

	private OnClickListener clickListener;//listview 右边的switch的点击监听器
	private OnItemClickListener itemClickListener;//listview  的item的点击监听器

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		this.inflater = inflater;

		View rootView = inflater.inflate(R.layout.s5setting_fragment, null);

		listView = (ListView) rootView.findViewById(R.id.list_setting);

		listView.setOnItemClickListener(itemClickListener);

		// The adapter is built now but only attached to the list after loading finishes, so the
		// list stays empty while the loading dialog is up.
		adapter = new SettingAdapter(settingItems, this.inflater, clickListener);

		LoadingDialog2 loading = new LoadingDialog2(activity, false, false);
		loading.show();

		// The device requests block, so they run off the UI thread; the adapter is set from
		// runOnUiThread once abilities and rows are ready.
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadAbilities();
				rebuildItems();

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loading.dismiss();
						listView.setAdapter(adapter);
					}

				});
			}
		}).start();

		return rootView;
	}

	/**
	 * Handles every value change from the switch listener, the row listener and the option or
	 * input dialogs: it sends the value, re-fetches, then rebuilds the rows on the UI thread.
	 */
	private OnSettingChangeListener settingChangeListener = new OnSettingChangeListener() {

		@Override
		public void onSettingChanged(final String parent, final String key,
				final String value) {

			final LoadingDialog2 loading = new LoadingDialog2(activity, true,
                    false);
			loading.show();

			final S5SettingRet result = new S5SettingRet();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// The change is sent as request type 2 with value, key and parent; on a null
					// reply, result keeps whatever S5SettingRet starts with.
					JSONObject jResult = activity.app.deviceClient.request(2, value, key,
							parent);

					if (jResult != null) {
						ReflectionUtils.toObject(jResult, result);
					}

					// If the activity has gone away during the request, the thread stops here
					// before re-fetching or posting any UI work.
					if(activity == null || activity.destroyed)
						return;

					// Data is re-fetched only when the device accepted the change; on failure the
					// rows are still rebuilt and the list refreshed below, just from the old
					// abilities.
					if (result.rval == 0) {
						// A Driving Mode change reloads every ability from the main key list,
						// while any other key reloads only its parent ability, looked up by key; a
						// parent that is not found is skipped by loadAbilityDetails.
						if ("Driving Mode".equals(key)) {
							loadAbilities();
						} else {
							S5SettingAbility entry = findAbility(parent);
							loadAbilityDetails(entry);
						}
					}

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loading.dismiss();
							// The list reads these rows, so they are rebuilt on its thread.
							rebuildItems();
							adapter.notifyDataSetChanged();

							// Only a successful date-and-time change shows a confirmation; other
							// keys show no message either way.
							if ("Set Date And Time".equals(key) && result.rval == 0) {
								ToastUtil.show(activity, R.string.setting_success);
							}

						}

					});
				}

			}).start();
		}

	};

	public static class ItemViewType {

	}

	/**
	 * One list row: kind 0 is a group title and kind 1 a setting. viewType picks the row layout in
	 * SettingAdapter, and parentKey plus key are what a change is sent with.
	 */
	public static class SettingItem {
		public String key, value;
		public String parentKey;// parent's Key
		public ArrayList<String> childOptions;
		public boolean expandable = false;
		public String widgetType = null;
		public int viewType = -1;
		public int kind = -1;// 种类0标题1正文
		public boolean settable = false;

		public SettingItem(int kind) {
			this.kind = kind;
			childOptions = new ArrayList<String>();
		}
	}


	/**
	 * Returns null when the device gives no reply; otherwise the caller must still check rval,
	 * which loadAbilities treats as success only when it is 0.
	 */
	private GetS5SettingAbilityResult requestAbility(String action, String id) {
		JSONObject jResult = activity.app.deviceClient.request(1, action, null, id);

		if (jResult == null) {
			return null;
		}

		GetS5SettingAbilityResult result = new GetS5SettingAbilityResult();
		ReflectionUtils.toObject(jResult, result);

		return result;
	}

	/**
	 * Top-level abilities in the order the device listed them; rebuildItems walks this list to
	 * produce the rows.
	 */
	ArrayList<S5SettingAbility> abilities = new ArrayList<S5SettingAbility>();

	/**
	 * Linear search by mKey that returns the first match or null, and it never throws on a missing
	 * key.
	 */
	private S5SettingAbility findAbility(String mainSettingKey) {
		for (S5SettingAbility entry : abilities) {
			if (entry.mKey.equals(mainSettingKey)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Clears first so a reload never duplicates entries, then fetches details for each key in
	 * turn, which means one device request per key after the key list.
	 */
	private void loadAbilities() {
		abilities.clear();

		GetS5SettingAbilityResult result = requestAbility("Setup", "Main");

		if (result != null && result.rval == 0) {
            String[] arr = result.keys;
            for (String aResult : arr) {
                S5SettingAbility entry = new S5SettingAbility(aResult);
                abilities.add(entry);

                loadAbilityDetails(entry);
            }
		}
	}

	private void loadAbilityDetails(S5SettingAbility entry) {
		if (entry != null) {
			fetchAbilityDetails(activity.app.deviceClient, entry);
		}
	}

	/**
	 * Static so other screens can fill an ability with their own client: request type 3 with the
	 * ability key and "Setup" returns its fields, which are copied onto the entry by reflection.
	 */
	public static void fetchAbilityDetails(CameraClient client, S5SettingAbility entry) {
		if (client != null && entry != null) {

			JSONObject jAbility = client.request(3, entry.mKey, null, "Setup");

			if (jAbility == null) {
				return;
			}

			ReflectionUtils.toObject(jAbility, entry);

			JSONArray array = null;
			// The child options are read only when the reply reports rval 0; otherwise the entry
			// keeps whatever options it already had.
			if (entry.rval == 0) {
				array = jAbility.optJSONArray("options");
			}

			if (array != null) {
				int count = array.length();
				// entry.options is replaced only when the array has at least one element, so an
				// empty array leaves any earlier options in place.
				if (count > 0) {
					entry.options = new S5SettingAbility.ChildAbility[count];
				}

				for (int i = 0; i < count; ++i) {
					entry.options[i] = new S5SettingAbility.ChildAbility();

					ReflectionUtils.toObject(
							array.optJSONObject(i), entry.options[i]);
				}
			}
			Logger.debug("haha", entry.rval+"");
		}
	}

	/**
	 * Appends one title row and one row per option. For example, an ability with param "P" and
	 * options A (type Switch, value On) and B (type ListChild, value N/A, choices x and y) yields
	 * three rows. These are the title "P" with parent "Setup" and viewType 0, then A with viewType
	 * 2 and value "On", then B expandable with value "", viewType 1 and childOptions x and y. An
	 * ability without options adds nothing, not even a title.
	 */
	public static void buildItems(S5SettingAbility entry,
								  ArrayList<SettingItem> settingItems) {

		if (entry == null || settingItems == null || entry.options == null
				|| entry.options.length <= 0) {
			return;
		}

		SettingItem item = new SettingItem(0);
		item.parentKey = "Setup";
		item.key = entry.param;
		item.value = "";
		item.viewType = 0;

		settingItems.add(item);

		for (S5SettingAbility.ChildAbility childEntry : entry.options) {

			item = new SettingItem(1);

			item.parentKey = entry.param;
			item.key = childEntry.name;
			// A row counts as settable only when the permission is exactly "settable", and as
			// expandable only for type "ListChild".
			item.settable = "settable".equals(childEntry.permission);
			item.expandable = "ListChild".equals(childEntry.type);
			// Both "N/A" and a missing value show as an empty string.
			item.value = ("N/A".equals(childEntry.value) || childEntry.value == null) ? ""
					: childEntry.value;
			item.widgetType = childEntry.type;
			item.viewType = getViewType(childEntry);

			if (childEntry.choices != null) {
				for (String content : childEntry.choices) {
					item.childOptions.add(content);
				}
			}

			settingItems.add(item);
		}

		return;
	}

	/**
	 * Runs on the loading thread from onCreateView and on the UI thread after a change; each call
	 * starts from an empty list.
	 */
	private void rebuildItems() {
		settingItems.clear();

		for (S5SettingAbility entry : abilities) {
			//此为一个主项
			buildItems(entry, settingItems);
		}
	}

	/**
	 * The listeners need the hosting activity and must exist before onCreateView installs them,
	 * which the fragment lifecycle guarantees by calling onAttach first.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (S5SettingActivity) activity;
		clickListener = new DrivingModeClickListener(
				this.activity, settingChangeListener);
		itemClickListener = new ItemClickListener(this.activity,
				settingChangeListener, settingItems);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Maps an option type to a row layout: Title gives 0, Switch 2 and SwitchCheck 3. A read-only
	 * Value gives 4, while a settable Value or any other type falls back to 1.
	 */
	public static int getViewType(S5SettingAbility.ChildAbility childAbility) {
		int value = 1;

		if ("Title".equals(childAbility.type)) {
			value = 0;
		} else if ("Switch".equals(childAbility.type)) {
			value = 2;
		} else if ("SwitchCheck".equals(childAbility.type)) {
			value = 3;
		} else if ("Value".equals(childAbility.type)) {
			if (!"settable".equals(childAbility.permission)) {
				value = 4;
			}
		}

		return value;
	}

	/**
	 * Renders rows from the shared list, using a different layout per viewType and reusing views
	 * only within the same type.
	 */
	public static class SettingAdapter extends BaseAdapter {

		ArrayList<SettingItem> items;
		LayoutInflater inflater;
		OnClickListener clickListener;//switch 按钮的监听器

		public SettingAdapter(ArrayList<SettingItem> settingItems,
							  LayoutInflater inflater, OnClickListener clickListener) {
			items = settingItems;
			this.inflater = inflater;
			this.clickListener = clickListener;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids start at 1, so row 0 reports id 1.
			return position + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).viewType;
		}

		@Override
		public int getViewTypeCount() {
			// Android requires each getItemViewType result to lie in 0..5; rows from buildItems
			// use 0 to 4.
			return 6;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			SettingItem item = items.get(position);

			// Only a fresh view is inflated for the row's type; a recycled view comes from the
			// same type, so its holder already has the fields that type needs.
			if (convertView == null) {

				holder = new ViewHolder();

				if (item.viewType == 0) {
					convertView = inflater.inflate(R.layout.s5setting_item0,
							null);

					holder.titleView = (TextView) convertView
							.findViewById(R.id.text_setting_key);

				} else if (item.viewType == 1) {
					convertView = inflater.inflate(R.layout.s5setting_item1,
							null);

					holder.titleView = (TextView) convertView
							.findViewById(R.id.text_setting_key);
					holder.valueView = (TextView) convertView
							.findViewById(R.id.text_setting_value);
				} else if (item.viewType == 2) {
					convertView = inflater.inflate(R.layout.s5setting_item2,
							null);

					holder.titleView = (TextView) convertView
							.findViewById(R.id.text_setting_key);
					holder.iconView = (ImageView) convertView
							.findViewById(R.id.btn_switch);

				} else if (item.viewType == 3) {
					convertView = inflater.inflate(R.layout.s5setting_item3,
							null);

					holder.titleView = (TextView) convertView
							.findViewById(R.id.text_setting_key);
				} else if (item.viewType == 4) {
					convertView = inflater.inflate(R.layout.s5setting_item4,
							null);

					holder.titleView = (TextView) convertView
							.findViewById(R.id.text_setting_key);
					holder.valueView = (TextView) convertView
							.findViewById(R.id.text_setting_value);
				} else if (item.viewType == 5) {
					convertView = inflater.inflate(R.layout.s5setting_item5,
							null);

					holder.titleView = (TextView) convertView
							.findViewById(R.id.text_setting_key);
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Keys and values go through S5CameraActivity.translateSetting for display, while the
			// untranslated strings stay in the item for sending back.
			if (item.viewType == 0) {
				holder.titleView.setText(S5CameraActivity.translateSetting(item.key));
			} else if (item.viewType == 1) {
				holder.titleView.setText(S5CameraActivity.translateSetting(item.key));
				// Only the date-and-time value is reformatted, and only after translation.
				if(item.key.equals("Set Date And Time"))
					holder.valueView.setText(formatDate(S5CameraActivity.translateSetting(item.value)));
				else
					holder.valueView.setText(S5CameraActivity.translateSetting(item.value));
			} else if (item.viewType == 2){
				holder.titleView.setText(S5CameraActivity.translateSetting(item.key));
				if("On".equals(item.value)) {
					holder.iconView.setImageResource(R.drawable.on_1_normal);
				} else {
					holder.iconView.setImageResource(R.drawable.off_1_normal);
				}
				// The icon carries its row, so DrivingModeClickListener reads key, parent and
				// current value from the clicked view's tag.
				holder.iconView.setTag(item);
				if(clickListener != null)
					holder.iconView.setOnClickListener(clickListener);
			} else if (item.viewType == 3){
				holder.titleView.setText(S5CameraActivity.translateSetting(item.key));
			}else if (item.viewType == 4){

				holder.titleView.setText(S5CameraActivity.translateSetting(item.key));
				holder.valueView.setText(S5CameraActivity.translateSetting(item.value));
			}else if (item.viewType == 5){
				holder.titleView.setText(S5CameraActivity.translateSetting(item.key));
			}

			return convertView;
		}

		/**
		 * Reorders the date only when the current language code ends in "it": text in yyyy-MM-dd
		 * HH:mm:ss form comes back as dd-MM-yyyy HH:mm:ss. Any other language, or text that does
		 * not parse, is returned unchanged.
		 */
		private String formatDate(String date){
			Configuration config = DomorApplication.getInstance().getContext().getResources().getConfiguration();
			String lan = config.locale.getLanguage();

			if(!lan.endsWith("it")){
				return date;
			}

			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdfTemp=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

			try {
				String result = sdfTemp.format(sdf.parse(date));

				if(!TextUtils.isEmpty(result)){
					return result;
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

			return date;
		}

	}

	static class ViewHolder {
		TextView titleView;
		TextView valueView;
		ImageView iconView;
	}

	/**
	 * Handles taps on a row's switch icon by sending the opposite of the row's current value
	 * through the setting listener.
	 */
	public static class DrivingModeClickListener implements OnClickListener {

		private OnSettingChangeListener settingListener;
		private Activity activity;

		public DrivingModeClickListener(Activity activity,
				OnSettingChangeListener listener) {
			this.activity = activity;
			this.settingListener = listener;
		}


		//点击switch按钮
		@Override
		public void onClick(View v) {
			final SettingItem item = (SettingItem) v.getTag();

			if ("Driving Mode".equals(item.key)) {
				// Turning Driving Mode on needs confirmation in a dialog, while turning it off is
				// sent at once.
				if ("Off".equals(item.value)) {

					DialogHelper.showDialog(activity, activity.getResources().getString(R.string.g_sensor_des),
							activity.getResources().getString(R.string.g_sensor_on), activity.getResources().getString(R.string.cancel), true, true, null, new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DialogHelper.dismissDialog(activity);
                                    // The dialog is dismissed for every button; only id 1 goes on
                                    // to send "On".
                                    switch (view.getId()) {
                                        case 0:
                                            break;
                                        case 1:
                                            settingListener.onSettingChanged(item.parentKey, item.key, "On");
                                            break;

                                    }
                                }
                            });
                }else{
                    settingListener.onSettingChanged(item.parentKey, item.key, "Off");
                }
            }
			else {
				// Any value other than "On", including an empty one, is treated as off, so the tap
				// sends "On".
				if ("On".equals(item.value))
				{
					settingListener.onSettingChanged(item.parentKey, item.key, "Off");
				} else {
					settingListener.onSettingChanged(item.parentKey, item.key, "On");
				}
			}

		}
	}

	/**
	 * Routes row taps to the right editor by row kind, expandability, permission and widget type.
	 */
	public static class ItemClickListener implements OnItemClickListener {

		private ArrayList<SettingItem> settingItems;

		private BaseActivity activity;
		private OnSettingChangeListener settingListener;

		public ItemClickListener(BaseActivity activity,
				OnSettingChangeListener listener,
				ArrayList<SettingItem> settingItems) {
			this.activity = activity;
			this.settingListener = listener;
			this.settingItems = settingItems;
		}

		/**
		 * Shared by the input and option dialogs: it closes the dialog, then forwards parent, key
		 * and value to the setting listener.
		 */
		OnDialogConfirmListener dialogListener = new OnDialogConfirmListener() {

			@Override
			public void onDialogConfirm(String parent, String key,
					String value, Dialog dialog) {
				dialog.dismiss();

				settingListener.onSettingChanged(parent, key, value);
			}

		};

		//点击listview的item，item是一条条设置信息
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			// Guards against a position beyond the current rows, for example while the list is
			// being rebuilt.
			if (position >= settingItems.size())
				return;

			final SettingItem item = settingItems.get(position);

			// Title rows do nothing when tapped.
			if (item.kind == 0) {
				return;
			}

			// Expandable rows open their sub-options even when they are not settable; other rows
			// need settable to do anything.
			if (item.expandable) {
				Logger.debug("haha",item.key + " ----has sub options");
				SubOptionsHelper.show(item.childOptions, item.key,
						item.parentKey, activity);
			} else {

				if (item.settable) {
					// Action rows such as the reset entries ask for confirmation, using a specific
					// prompt for the known reset keys and the translated key otherwise, and send
					// "Yes" only for button id 1.
					if ("SwitchCheck".equals(item.widgetType)) {

						String promptText = S5CameraActivity
								.translateSetting(item.key);

						if("Camera Reset".equals(item.key)){
							promptText = activity.getResources().getString(R.string.sure_reset_camera);
						}else if("Reset Wi-Fi".equals(item.key)){
							promptText = activity.getResources().getString(R.string.sure_reset_camera_wifi);
						}else if("Reset Protune".equals(item.key)||"Reset Professional Settings".equals(item.key)){
							promptText = activity.getResources().getString(R.string.sure_reset_camera_protune_param);
						}


						DialogHelper.showDialog(activity, promptText, activity.getString(R.string.ok), activity.getString(R.string.cancel), true, true, null, new OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
									case 0:
										DialogHelper.dismissDialog(activity);
										break;
									case 1:
										DialogHelper.dismissDialog(activity);
										settingListener.onSettingChanged(
												item.parentKey, item.key, "Yes");
										break;
								}
							}
						});

					}else if ("Value".equals(item.widgetType)) {

						// The date is not typed in: the phone's current time is sent at once,
						// formatted with Locale.US so the digits and layout stay the same on any
						// device locale.
						if ("Set Date And Time".equals(item.key)) {

							Date date = new Date();
							String dateFormat = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat formatter = new SimpleDateFormat(
									dateFormat, Locale.US);
							String dateStr = formatter.format(date);

							DialogHelper.dismissDialog(activity);

							settingListener.onSettingChanged(
									item.parentKey, item.key,
									dateStr);


						} else {
							// Other value rows open an input dialog prefilled with the current
							// value, and the result returns through dialogListener.
							String value = item.value;

							new ValueInputDialog(activity,
									item.key, value, item.parentKey,
									dialogListener).show();
						}

					} else if ("Switch".equals(item.widgetType)) {
						// switch items are handled by the switch button listener
					} else {// for child options

						// Any other settable type is treated as a choice list, and nothing opens
						// when the row has no choices.
						if (item.childOptions != null
								&& item.childOptions.size() > 0) {

							new OptionSelectDialog(item.childOptions,
									item.key, item.value, item.parentKey,
									activity,dialogListener).show();
						}
					}
				}
			}
		}

	}

	public interface OnSettingChangeListener {

		void onSettingChanged(String parent, String key, String value);

	}

	public interface OnDialogConfirmListener {

		void onDialogConfirm(String parent, String key, String value,
				Dialog dialog);

	}
}
