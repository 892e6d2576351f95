/*
 * Static accessors over one private SharedPreferences file. Strings read as empty when never
 * stored, and the flag reads as false. Writes use commit, so they are saved synchronously on the
 * calling thread and are visible to the next read.
 */
package com.oblatix.sports.device.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** What the camera last reported of itself (type, firmware and hardware version) and the upgrade flag. */
public class DevicesUpgradeSharePreference {

    /**
     * Looked up on each call rather than cached, so any Context works and no static reference is
     * kept.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("devices_upgrade", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void set(Context context, String key, String value) {
        // commit writes to disk before returning, so a call on the UI thread blocks for that time.
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getCameraType(Context context) {
        return get(context, "camera_type");
    }

    public static void setCameraType(Context context, String type) {
        set(context, "camera_type", type);
    }

    public static String getFirmwareVersion(Context context) {
        return get(context, "firmware_version");
    }

    public static void setFirmwareVersion(Context context, String version) {
        set(context, "firmware_version", version);
    }

    public static String getHardwareVersion(Context context) {
        return get(context, "hardware_version");
    }

    public static void setHardwareVersion(Context context, String version) {
        set(context, "hardware_version", version);
    }

    public static boolean getUpgradeFlag(Context context) {
        return prefs(context).getBoolean("upgrade_flag", false);
    }

    public static void setUpgradeFlag(Context context, boolean flag) {
        prefs(context).edit().putBoolean("upgrade_flag", flag).commit();
    }
}
