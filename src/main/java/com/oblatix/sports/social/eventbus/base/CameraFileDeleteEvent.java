package com.oblatix.sports.social.eventbus.base;

/** Posted when a file was deleted on the camera, so that albums reload. */
public class CameraFileDeleteEvent {
}
