/*
 * Data holder for the reply that lists setting-group keys; rval starts at -1.
 */
package com.oblatix.sports.device.data;

/**
 * Reply to the S5 request for the setting groups (1): rval and the group keys.
 */
public class GetS5SettingAbilityResult {
    public int rval = -1;
    public String[] keys;
}
