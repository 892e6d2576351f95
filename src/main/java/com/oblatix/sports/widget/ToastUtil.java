/*
 * Keeps the last toast in a static field and cancels it before making the next, all under the
 * class lock. The application context keeps the toast from holding on to an activity.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new one replaces the last.
 */
public class ToastUtil {

    private static Toast toast;

    public static void show(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int duration) {
        // Resource ids are resolved with the caller's context before the shared show.
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static synchronized void show(Context context, CharSequence text, int duration) {
        cancel();
        toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }

    public static synchronized void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
