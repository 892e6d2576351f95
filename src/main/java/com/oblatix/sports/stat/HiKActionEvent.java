/*
 * Gathers the event-name constants the app reports and two static helpers that hand an event
 * straight to MobclickAgent, with or without a label. Callers pass one of these names. The helpers
 * add nothing and keep no state.
 */
package com.oblatix.sports.stat;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Names of the usage events the app reports, forwarded to the analytics SDK.
 */
public class HiKActionEvent {

    /**
     * Only these string values reach the analytics SDK; the constant names exist for the app's own
     * code.
     */
    public static final String CONNECT = "CA_Connect";
    public static final String CONNECT_CAMERA = "CA_ConnectCamera";
    public static final String SETTING = "CA_Setting";
    public static final String MORE_SETTING = "CA_MoreSetting";
    public static final String CLIP_VIDEO = "CA_ClipVideo";
    public static final String VIDEO_TIMELAPSE = "CA_VideoTimelapse";
    public static final String FIRMWARE_UPGRADE = "CA_FirmwareUpgrade";
    public static final String FIRMWARE_SDCARD_NOT_ENOUGH = "CA_FirmwareSdcardNotEnough";
    public static final String CANCEL_UPLOAD = "CA_CancelUpload";
    public static final String ST_CONNECT = "ST_Connect";
    public static final String ST_SETTING = "ST_Setting";
    public static final String ST_MORE_SETTING = "ST_MoreSetting";
    public static final String ST_FIRMWARE_UPGRADE = "ST_FirmwareUpgrade";
    public static final String ST_TEMPERATURE_HIGH = "ST_TemperatureHigh";
    public static final String ST_TIMELAPSE_VIDEO = "ST_TimelapseVideo";

    public static void onEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
    }

    /**
     * Same as the overload above, but also forwards label, unchanged, to MobclickAgent.
     */
    public static void onEvent(Context context, String event, String label) {
        MobclickAgent.onEvent(context, event, label);
    }
}
