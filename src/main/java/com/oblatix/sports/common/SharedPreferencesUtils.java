/*
 * Reads and writes two values in one private SharedPreferences file: the saved version name, and a
 * flag that lets the volume hint appear only once.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences.
 */
public class SharedPreferencesUtils {

    private static final String PREFS = "oblatix_settings";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_VOLUME_HINT_SHOWN = "volume_hint_shown";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveVersionName(Context context, String versionName) {
        prefs(context).edit().putString(KEY_VERSION_NAME, versionName).apply();
    }

    /** True only the first time: the camera screen's volume-key hint is shown once. */
    public static boolean shouldShowVolumeHint(Context context) {
        // A missing key defaults to false, so a fresh install shows the hint.
        boolean show = !prefs(context).getBoolean(KEY_VOLUME_HINT_SHOWN, false);
        if (show) {
            // The flag is set before true is returned, so a second call returns false even right
            // away. apply updates the in-memory value at once and writes to disk later.
            prefs(context).edit().putBoolean(KEY_VOLUME_HINT_SHOWN, true).apply();
        }
        return show;
    }
}
