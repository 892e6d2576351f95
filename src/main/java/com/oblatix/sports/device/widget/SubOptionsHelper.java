/*
 * Opens an OptionSelectDialog with no current value, so no row is checked. On a pick it closes the
 * dialog and, on a new thread, sends request 2 with the value, the setting's key and its parent
 * key.
 */
package com.oblatix.sports.device.widget;

import android.app.Dialog;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.S5SettingFragment;

import java.util.ArrayList;

/**
 * Shows the sub-options of a list-child setting; the one picked is sent to the camera as the
 * setting's new value.
 */
public class SubOptionsHelper {

    public static void show(ArrayList<String> options, String key, String parentKey,
            final BaseActivity activity) {
        new OptionSelectDialog(options, key, null, parentKey, activity,
                new S5SettingFragment.OnDialogConfirmListener() {
                    @Override
                    public void onDialogConfirm(final String parent, final String key,
                            final String value, Dialog dialog) {
                        dialog.dismiss();
                        // The send runs off the UI thread, and its result is not reported back
                        // here.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                activity.app.deviceClient.request(2, value, key, parent);
                            }
                        }).start();
                    }
                }).show();
    }
}
