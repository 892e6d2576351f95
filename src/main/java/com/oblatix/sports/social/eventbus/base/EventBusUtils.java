/*
 * Static helpers that build a firmware-download or camera-format event, fill in its fields and
 * post it on the default EventBus, where any subscriber registered for that event type receives
 * it.
 */
package com.oblatix.sports.social.eventbus.base;

import de.greenrobot.event.EventBus;

public class EventBusUtils {
    public static void postFirmWareDownloadEvent(int result, int progresspos) {
        DownLoadFirmWareEvent downLoadFirmWareEvent = new DownLoadFirmWareEvent();
        downLoadFirmWareEvent.result = result;
        downLoadFirmWareEvent.progress = progresspos;
        EventBus.getDefault().post(downLoadFirmWareEvent);
    }

    public static void postRefresh() {
        CameraFormateEvent cameraFormateEvent = new CameraFormateEvent();
        cameraFormateEvent.formatted = true;
        EventBus.getDefault().post(cameraFormateEvent);
    }
}
