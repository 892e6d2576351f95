package com.oblatix.sports.social.eventbus.base;

/** Posted when a downloaded (local) file was deleted, so that local albums reload. */
public class LocalFileNotifyChangeEvent {
}
