/*
 * A plain holder; subscribers read formatted to learn the outcome.
 */
package com.oblatix.sports.social.eventbus.base;

/** Posted after the camera's SD card was formatted. */
public class CameraFormateEvent {
    public boolean formatted;
}
