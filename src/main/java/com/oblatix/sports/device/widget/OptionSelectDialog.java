/*
 * A BaseDialog with a list. The adapter draws each option through translateSetting and marks the
 * row equal to value. A tap passes parentKey, key and the raw option to the listener. The dialog
 * never dismisses itself; the listener receives the dialog so it can close it. A null value marks
 * no row.
 */
package com.oblatix.sports.device.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.S5SettingFragment;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.BaseDialog;

import java.util.ArrayList;

/**
 * Lists the choices of one S5 setting with the current one checked; the choice tapped goes to
 * the confirm listener, which closes the dialog.
 */
public class OptionSelectDialog extends BaseDialog implements AdapterView.OnItemClickListener {

    /**
     * Stored as given, not copied; rows show what the list holds when they are drawn.
     */
    private final ArrayList<String> options;
    private final String key;
    private final String value;
    private final String parentKey;
    private final S5SettingFragment.OnDialogConfirmListener listener;

    public OptionSelectDialog(ArrayList<String> options, String key, String value, String parentKey,
            BaseActivity activity, S5SettingFragment.OnDialogConfirmListener listener) {
        super(activity);
        this.options = options;
        this.key = key;
        this.value = value;
        this.parentKey = parentKey;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s5setting_list_dlg);
        ((TextView) findViewById(R.id.text_title)).setText(S5CameraActivity.translateSetting(key));
        ListView listView = (ListView) findViewById(R.id.list_setting_value);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Object getItem(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled: a view is inflated only when the list offers none, and
                    // both the text and the check mark are reset on every bind.
                    convertView = getLayoutInflater().inflate(R.layout.s5setting_value_list_item, parent, false);
                }
                String option = options.get(position);
                ((TextView) convertView.findViewById(R.id.text_value)).setText(S5CameraActivity.translateSetting(option));
                // Exact string match against the untranslated value; option.equals(null) is false,
                // so a null value checks no row.
                convertView.findViewById(R.id.image_selected).setVisibility(option.equals(value) ? View.VISIBLE : View.GONE);
                return convertView;
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the untranslated option, so the listener receives the raw value string, not the
        // displayed text.
        listener.onDialogConfirm(parentKey, key, options.get(position), this);
    }
}
