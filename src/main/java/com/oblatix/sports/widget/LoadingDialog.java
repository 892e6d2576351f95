/*
 * Keeps at most one LoadingDialog2 per activity in a synchronized map. show dismisses any previous
 * dialog, skips a finishing activity, then registers and shows the new one. dismiss removes the
 * entry and closes the dialog if it is still open.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The one loading dialog of a screen, shown and dismissed by the screen.
 */
public class LoadingDialog {

    private static final Map<Activity, LoadingDialog2> showing = new WeakHashMap<Activity, LoadingDialog2>();

    public static void show(Activity activity, String message, boolean cancelable, boolean cancelOnTouchOutside,
            DialogInterface.OnCancelListener cancelListener) {
        dismiss(activity);
        // The dismiss above has already run, so a finishing activity is left with no loading
        // dialog.
        if (activity.isFinishing()) {
            return;
        }
        LoadingDialog2 dialog = new LoadingDialog2(activity, cancelable, cancelOnTouchOutside);
        dialog.setMessage(message);
        dialog.setOnCancelListener(cancelListener);
        synchronized (showing) {
            showing.put(activity, dialog);
        }
        dialog.show();
    }

    public static void dismiss(Activity activity) {
        LoadingDialog2 dialog;
        synchronized (showing) {
            dialog = showing.remove(activity);
        }
        // A dialog the user already cancelled is still in the map and is simply dropped here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
