/*
 * Simple event object; its one public flag is set by the constructor and read directly by
 * subscribers.
 */
package com.oblatix.sports.device.data;

/**
 * Posted on the EventBus when the camera reports it is powering off.
 */
public class PowerOffEvent {
    public boolean powerOff;

    public PowerOffEvent(boolean powerOff) {
        this.powerOff = powerOff;
    }
}
