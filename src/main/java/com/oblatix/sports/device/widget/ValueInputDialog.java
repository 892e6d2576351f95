/*
 * A BaseDialog holding one EditText seeded with the current value. OK passes parentKey, key and
 * the trimmed text to the listener, which decides whether to close the dialog. Any other click
 * dismisses it.
 */
package com.oblatix.sports.device.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.S5SettingFragment;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.BaseDialog;

/**
 * Edits the free value of one S5 setting; OK hands the text to the confirm listener.
 */
public class ValueInputDialog extends BaseDialog implements View.OnClickListener {

    private final String key;
    private final String value;
    private final String parentKey;
    private final S5SettingFragment.OnDialogConfirmListener listener;
    private EditText valueEdit;

    public ValueInputDialog(BaseActivity activity, String key, String value, String parentKey,
            S5SettingFragment.OnDialogConfirmListener listener) {
        super(activity);
        this.key = key;
        this.value = value;
        this.parentKey = parentKey;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s5setting_setvalue_dlg);
        ((TextView) findViewById(R.id.text_title)).setText(S5CameraActivity.translateSetting(key));
        valueEdit = (EditText) findViewById(R.id.edit_value);
        valueEdit.setText(value);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ensure).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ensure) {
            // Trimmed, so surrounding spaces never reach the listener; an empty field gives an
            // empty string, not null.
            listener.onDialogConfirm(parentKey, key, valueEdit.getText().toString().trim(), this);
        } else {
            // Cancel is the only other view wired to this listener.
            dismiss();
        }
    }
}
