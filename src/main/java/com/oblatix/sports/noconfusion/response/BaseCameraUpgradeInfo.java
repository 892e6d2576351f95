/*
 * Gson fills these fields by name from the JSON reply to the upgrade query.
 */
package com.oblatix.sports.noconfusion.response;

/** The server's answer to the upgrade query: 0 when it could answer, and the upgrade if any. */
public class BaseCameraUpgradeInfo {
    public int resultCode;
    public CameraUpgradeInfo upgradeInfo;
}
