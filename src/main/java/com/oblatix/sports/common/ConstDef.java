/*
 * Gathers app-wide constants: a base folder path under external storage and a set of nested holder
 * classes that group constants by topic. The two storage values are computed once, when their
 * class is first loaded.
 */
package com.oblatix.sports.common;

import android.os.Environment;

import java.io.File;

public class ConstDef {
    /**
     * Absolute external storage path plus "/oblatix/", fixed when ConstDef loads, so a later
     * storage change is not reflected.
     */
    public static final String oblatixDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oblatix/";

    public static class JSONKey {
    }

    public static class SharedPreferencesKeyParams {

    }

    public static class SharedPreferencesfileNameParams {

    }

    public static class MediaInfoDialogType {

    }

    public static class HtmlParams {

    }

    public static class DialogButtom {

    }

    public static class SharedVideoPlayerFileName {

    }

    public static class SysUpgradeParam {
        /**
         * Captured when SysUpgradeParam is first touched, separately from oblatixDir.
         */
        public static final File externalStorageDir = Environment.getExternalStorageDirectory();
    }

    public static class AboutAppSettingsViewType_0 {

    }

    public static class AppSettingsViewType_0 {

    }

    public static class SettingsParams {

    }

    public static class SDCardRequestParam {

    }

    public static class VideoClipActivityDef {

    }

    public static class DeviceInfoKey {

    }
    
    public static class ActivitRequestCode{
    	
    }
}
