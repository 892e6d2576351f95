/*
 * Builds a message dialog from the confirm layout, with the title hidden when empty and two
 * buttons whose ids tell the shared click listener which was pressed. A static map keeps one
 * registered helper per activity. show first dismisses whatever helper is registered for the
 * activity, then registers itself. dismiss unregisters only while it is still the registered one.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblatix.sports.international.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A message dialog with one or two buttons. The listener gets the clicked button, whose id is 1
 * for the first label and 0 for the second; it dismisses the dialog itself.
 */
public class DialogHelper {

    /**
     * Accessed only inside synchronized blocks on itself; maps each activity to the helper shown
     * last for it.
     */
    private static final Map<Activity, DialogHelper> showing = new WeakHashMap<Activity, DialogHelper>();

    private final Activity activity;
    private final Dialog dialog;

    public DialogHelper(Activity activity, CharSequence title, CharSequence message, CharSequence button1,
            CharSequence button0, boolean cancelable, boolean cancelOnTouchOutside,
            View.OnClickListener listener) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.ShareDialog);
        dialog.setContentView(R.layout.confirm_info_dialog);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(title);
        // TextUtils.isEmpty treats null and an empty title alike, so both hide the title row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        // Label 1 goes to the left button and label 0 to the right; the listener tells them apart
        // by v.getId().
        bind((Button) dialog.findViewById(R.id.left_btn), button1, 1, listener);
        bind((Button) dialog.findViewById(R.id.right_btn), button0, 0, listener);
    }

    private static void bind(Button button, CharSequence label, int id, View.OnClickListener listener) {
        // Only a null label hides the button; an empty label still shows an empty button.
        button.setVisibility(label == null ? View.GONE : View.VISIBLE);
        button.setText(label);
        button.setId(id);
        button.setOnClickListener(listener);
    }

    public static DialogHelper showDialog(Activity activity, CharSequence message, CharSequence button1,
            CharSequence button0, boolean cancelable, boolean cancelOnTouchOutside, CharSequence title,
            View.OnClickListener listener) {
        DialogHelper helper = new DialogHelper(activity, title, message, button1, button0, cancelable,
                cancelOnTouchOutside, listener);
        helper.show();
        return helper;
    }

    public static void dismissDialog(Activity activity) {
        DialogHelper helper;
        synchronized (showing) {
            helper = showing.get(activity);
        }
        if (helper != null) {
            helper.dismiss();
        }
    }

    public void show() {
        // Dismissing first means a second show for the same activity closes the earlier dialog
        // instead of stacking on it.
        dismissDialog(activity);
        synchronized (showing) {
            showing.put(activity, this);
        }
        // When the activity is finishing the helper stays registered but nothing is shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        synchronized (showing) {
            // The identity check stops an older helper's dismiss from unregistering a newer one
            // shown since.
            if (showing.get(activity) == this) {
                showing.remove(activity);
            }
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
