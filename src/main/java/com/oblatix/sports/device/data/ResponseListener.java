/*
 * Callback base for device request tasks. Subclasses must implement onResponse. onResult is
 * optional, and its default lets every queued request of the task run.
 */
package com.oblatix.sports.device.data;

import org.json.JSONObject;

/**
 * Answers of a DeviceRequestTask, on the UI thread.
 */
public abstract class ResponseListener {

    /** The last reply of the task, or null when it failed or timed out. */
    public abstract void onResponse(JSONObject response);

    /** Each reply in turn (null for a failed step); true stops the remaining requests. */
    public boolean onResult(int msgId, JSONObject response) {
        return false;
    }
}
