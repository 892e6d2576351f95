/*
 * Both fields are public and are set by whoever posts the event.
 */
package com.oblatix.sports.social.eventbus.base;

/** A firmware check or download state (FirmwareUpgradeManager.upgradeStatus) with the bytes read. */
public class DownLoadFirmWareEvent {
    public int result;
    public int progress;
}
