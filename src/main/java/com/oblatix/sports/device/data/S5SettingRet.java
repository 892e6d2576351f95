/*
 * Single-field reply holder; rval defaults to -1, so only an explicit 0 means the camera took the
 * value.
 */
package com.oblatix.sports.device.data;

/**
 * Reply to an S5 "set setting" request (2): rval 0 means the camera took the value.
 */
public class S5SettingRet {
    public int rval = -1;
}
