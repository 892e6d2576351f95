/*
 * An event carrying whether to close the screens and a resource id, which the constructor leaves
 * at 0.
 */
package com.oblatix.sports.device.data;

/**
 * Posted on the EventBus when the firmware-upgrade flag changes; finish closes the camera screens.
 */
public class CloseEvent {
    public boolean finish;
    public int resId;

    public CloseEvent(boolean finish) {
        this.finish = finish;
    }
}
