/*
 * Shows a list of camera settings for one capture mode and applies the changes the user makes.
 * create builds the dialog, fetches the mode's ability details and builds its rows on a worker
 * thread, drops the first row, and shows the dialog on the UI thread. Row and item clicks send
 * changes to actionListener, which sends each change on a worker thread and, on success, fetches
 * the details again and rebuilds the rows. The rebuilt rows replace the contents of items on the
 * UI thread, and the list height is recomputed when the row count changes.
 */
package com.oblatix.sports.device.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.S5SettingFragment;
import com.oblatix.sports.device.data.S5SettingAbility;
import com.oblatix.sports.device.data.S5SettingRet;
import com.oblatix.sports.http.ReflectionUtils;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.BaseDialog;
import com.oblatix.sports.widget.LoadingDialog2;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuickSettingDialog extends BaseDialog {

	private ListView listView;
	private BaseActivity activity;
	private S5SettingFragment.SettingAdapter adapter;
	/**
	 * The same list instance is handed to the adapter and the item click listener, so it is
	 * refilled in place and never reassigned.
	 */
	private ArrayList<S5SettingFragment.SettingItem> items = new ArrayList<S5SettingFragment.SettingItem>();
	private String title = null;
	private S5SettingAbility ability;
	private View.OnClickListener rowClickListener;
	/**
	 * Row count last applied by updateListHeight; new counts are compared against it so the list
	 * is laid out again only when the count changes.
	 */
	private volatile int itemCount = 0;
	private S5SettingFragment.OnSettingChangeListener actionListener = new S5SettingFragment.OnSettingChangeListener() {

		@Override
		public void onSettingChanged(final String parent, final String key, final String value) {
			// The progress dialog stays up until the UI-thread step below, which runs whether or
			// not the change succeeded.
			final LoadingDialog2 progress = new LoadingDialog2(activity, true, false);
			progress.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					S5SettingRet ret = new S5SettingRet();
					JSONObject result = activity.app.deviceClient.request(2, value, key, parent);
					if (result != null) {
						ReflectionUtils.toObject(result, ret);
					}

					// Rebuilt in this copy, which the UI thread then hands to the list: the list
					// reads the dialog's items while this thread works.
					final ArrayList<S5SettingFragment.SettingItem> items = new ArrayList<S5SettingFragment.SettingItem>(
							QuickSettingDialog.this.items);
					// On any non-zero rval the copy keeps the current rows, so the list is redrawn
					// unchanged; on success the rows are rebuilt and the first one dropped, as in
					// create.
					if (ret.rval == 0) { // successful, update setting first
						S5SettingFragment.fetchAbilityDetails(activity.app.deviceClient, ability);
						items.clear();
						S5SettingFragment.buildItems(ability, items);
						// the first item is left out of the list
						if (items.size() > 0) {
							items.remove(0);
						}
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							// Refilled in place rather than assigned, because the adapter and
							// itemClickListener hold this list.
							QuickSettingDialog.this.items.clear();
							QuickSettingDialog.this.items.addAll(items);
							int nItemCount = items.size();
							if (itemCount != nItemCount) {
								updateListHeight();
							}
							adapter.notifyDataSetChanged();
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Dismisses the confirmation dialog before applying the value, then takes the same path as a
	 * direct change.
	 */
	S5SettingFragment.OnDialogConfirmListener confirmListener = new S5SettingFragment.OnDialogConfirmListener() {

		@Override
		public void onDialogConfirm(String parent, String key, String value, Dialog dlg) {
			dlg.dismiss();
			actionListener.onSettingChanged(parent, key, value);
		}
	};
	private S5SettingFragment.ItemClickListener itemClickListener;

	/**
	 * Both click listeners report changes to actionListener.
	 */
	public QuickSettingDialog(BaseActivity activity, String setting) {
		super(activity);
		this.activity = activity;
		this.rowClickListener = new S5SettingFragment.DrivingModeClickListener(this.activity, actionListener);
		this.itemClickListener = new S5SettingFragment.ItemClickListener(this.activity, actionListener, items);

		// Any other setting leaves title null, so the ability and the header are built from null.
		if ("Video".equals(setting)) {
			title = "Video Settings";
		} else if ("Single".equals(setting)) {
			title = "Single Settings";
		} else if ("Burst".equals(setting)) {
			title = "Burst Settings";
		} else if ("Timelapse".equals(setting)) {
			title = "Timelapse Settings";
		} else if ("Live".equals(setting)) {
			title = "Live Settings";
		}

		this.ability = new S5SettingAbility(title);
	}

	/**
	 * Returns at once; the dialog is shown only after the rows are built, so the adapter and list
	 * height set up in onCreate start from the full list.
	 */
	public static QuickSettingDialog create(final BaseActivity activity, final String setting) {
		final QuickSettingDialog dialog = new QuickSettingDialog(activity, setting);

		// fetch the ability in a new thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				S5SettingFragment.fetchAbilityDetails(activity.app.deviceClient, dialog.ability);
				dialog.items.clear();
				S5SettingFragment.buildItems(dialog.ability, dialog.items);
				if (dialog.items.size() > 0) {
					dialog.items.remove(0);
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.show();
					}
				});
			}
		}).start();
		return dialog;
	}

	// caps the list at 10.4 rows so the next row shows partly
	private void updateListHeight() {
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		// Caps the list only from 11 rows up. With a row height of 48 px, the height becomes
		// (int)(10.4 * 49) = 509 px, counting one extra pixel per row. With 10 or fewer rows the
		// list wraps its rows.
		if (items.size() > 10.4f) {
			Context context = this.getContext();
			layoutParams.height = (int) (10.4f * (context.getResources().getDimensionPixelSize(R.dimen.s5settinh_item1_height) + 1));
		} else {
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		listView.setLayoutParams(layoutParams);
		// Recorded so actionListener lays the list out again only when the row count changes.
		itemCount = items.size();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_setting);

		listView = (ListView) findViewById(R.id.list_setting);
		adapter = new S5SettingFragment.SettingAdapter(this.items, LayoutInflater.from(this.getContext()), this.rowClickListener);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this.itemClickListener);

		((TextView) findViewById(R.id.text_title)).setText(S5CameraActivity.translateSetting(title));

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QuickSettingDialog.this.dismiss();
			}
		});

		// Sizes the list for the rows built in create.
		updateListHeight();
		adapter.notifyDataSetChanged();
	}

}
