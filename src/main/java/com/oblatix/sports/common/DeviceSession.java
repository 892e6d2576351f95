/*
 * Client variant whose replies go to blocking callers and whose preview-state messages are also
 * broadcast on EventBus. reconnect queues a close-and-open behind other work on the serial
 * AsyncTask executor.
 */
package com.oblatix.sports.common;

import android.os.AsyncTask;

import com.oblatix.sports.device.data.PreviewEvent;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * The client of the S5 family (device Wi-Fi): requests are answered to blocking calls, and a
 * reply or notification carrying a "preview" state is also posted as a PreviewEvent.
 */
public class DeviceSession extends CameraClient {

    public DeviceSession(String host) {
        super(host);
    }

    @Override
    public boolean isDirectConnected() {
        return true;
    }

    /**
     * Opens a new session. It runs on the executor of DeviceRequestTask, so requests started
     * after it use the new session.
     */
    public void reconnect() {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // close first silences the old reader thread. open then reports 0 or -1 to the
                // listeners.
                close();
                open();
            }
        });
    }

    @Override
    protected void dispatch(JSONObject json) {
        String preview = json.optString("preview");
        if (preview.length() > 0) {
            // Posted before the normal dispatch, so subscribers see it even when a waiter claims
            // the reply. msg_id defaults to 7 when absent.
            EventBus.getDefault().post(new PreviewEvent(preview, json.optInt("msg_id", MSG_NOTIFY), json));
        }
        super.dispatch(json);
    }
}
