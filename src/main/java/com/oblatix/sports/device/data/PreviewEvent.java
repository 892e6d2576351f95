/*
 * Event object that bundles the preview status string, the id of the message it answers and the
 * raw JSON reply. All three are set by the constructor and read as public fields.
 */
package com.oblatix.sports.device.data;

import org.json.JSONObject;

/**
 * Posted on the EventBus when an S5 reply or notification carries a preview state.
 */
public class PreviewEvent {
    public String status;
    public int msgId;
    public JSONObject response;

    public PreviewEvent(String status, int msgId, JSONObject response) {
        this.status = status;
        this.msgId = msgId;
        this.response = response;
    }
}
