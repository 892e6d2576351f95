/*
 * Holds one setting group keyed by mKey, plus the reply fields filled in later. rval starts at -1,
 * so it differs from the 0 of a successful reply until assigned.
 */
package com.oblatix.sports.device.data;

/**
 * One S5 setting group (mKey, e.g. "Video Settings") and the camera's reply to request 3 for it:
 * rval, its title (param) and its settings (options).
 */
public class S5SettingAbility {
    public String mKey;
    public int rval = -1;
    public String param;
    public ChildAbility[] options;

    /**
     * Only the key is set here; rval, param and options keep their defaults until assigned.
     */
    public S5SettingAbility(String key) {
        mKey = key;
    }

    /**
     * One setting: name, permission ("settable"), type (Title/Switch/SwitchCheck/Value/ListChild),
     * current value and the values it may take.
     */
    public static class ChildAbility {
        public String name;
        public String permission;
        public String type;
        public String value;
        public String[] choices;
    }
}
