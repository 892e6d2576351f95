/*
 * Shows the options of one camera setting with a check beside the current value. Tapping the
 * current value just closes the dialog. Tapping another option sends it for the setting's key on a
 * background task under a loading dialog, and on a zero result marks it selected and closes.
 */
package com.oblatix.sports.device.widget;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.device.BasePlayerActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.BaseDialog;
import com.oblatix.sports.widget.LoadingDialog;

import java.util.ArrayList;

public class SingleSettingDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	private OptionAdapter adapter;
	private BasePlayerActivity activity;

	private Handler handler = new Handler();
	private int position;
	private ArrayList<String> options;
	private String selectedValue;
	private ListView listView;
	private String key;
	private ArrayList<CaptureModeLayout.ModeInfo> captureModes;
	private TextView titleText;
	private int titleRes = 0;

	public SingleSettingDialog(BasePlayerActivity activity, String key, int position, ArrayList<String> options, String selectedValue, ArrayList<CaptureModeLayout.ModeInfo> captureModes, int title) {
		super(activity);
		this.activity = activity;
		this.position = position;
		this.options = options;
		this.key = key;
		this.selectedValue = selectedValue;
		this.captureModes = captureModes;
		this.titleRes = title;
	}

	/**
	 * Runs on the thread pool executor rather than the default serial one, so it does not wait
	 * behind other tasks. Only a result of 0 counts as success; any other result dismisses the
	 * loading dialog and leaves this dialog open with the old selection.
	 */
	private void applyOption(final int index) {

		new AsyncTask<Void, Long, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int rval1 = activity.sendCommandAndWait(2, options.get(index), key);
				if (rval1 < 0) {
				}
				return rval1;
			}

			@Override
			protected void onPostExecute(Integer rval) {
				LoadingDialog.dismiss(activity);
				if (rval == 0) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							selectedValue = options.get(index);
							adapter.notifyDataSetChanged();
							SingleSettingDialog.this.dismiss();
						}
					});
				}
			}

			@Override
			protected void onPreExecute() {
				LoadingDialog.show(activity, DomorApplication.getInstance().getString(R.string.isloading), false, false, null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_single_settings_dialog);
		titleText = (TextView) findViewById(R.id.text_title);
		titleText.setText(titleRes);
		listView = (ListView) findViewById(R.id.list_setting);
		adapter = new OptionAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Compares option strings, not indexes, against the current value.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!options.get(position).equals(selectedValue)) {
			applyOption(position);
		} else {
			this.dismiss();
		}
	}

	/**
	 * Cached row views, stored as the row's tag so a recycled row skips the view lookups.
	 */
	private class ItemHolder {
		TextView label;
		ImageView checkIcon;
	}

	private class OptionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return options.size();
		}

		/**
		 * getItem returns the row position itself, and ids are the position plus one, so the first
		 * row has id 1.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder itemHolder;
			if (convertView == null) {
				itemHolder = new ItemHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.camera_single_setting_item, null);
				itemHolder.label = (TextView) convertView.findViewById(R.id.text_setting_title);
				itemHolder.checkIcon = (ImageView) convertView.findViewById(R.id.image_selected);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}

			// Shows the label mapped to the option in DomorApplication.optionLabels when one
			// exists, otherwise the raw option string.
			if (DomorApplication.optionLabels.containsKey(options.get(position))) {
				itemHolder.label.setText(DomorApplication.optionLabels.get(options.get(position)));
			} else {
				itemHolder.label.setText(options.get(position));
			}

			// Only the row equal to selectedValue shows the check icon; after a successful change,
			// notifyDataSetChanged moves it to the new row.
			if (options.get(position).equals(selectedValue)) {
				itemHolder.checkIcon.setVisibility(View.VISIBLE);
			} else {
				itemHolder.checkIcon.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

}
