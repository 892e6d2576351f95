package com.oblatix.sports.common;

import org.json.JSONObject;

/**
 * Callbacks of the camera client. They may run on the client's reader thread; return values are
 * ignored.
 */
public interface CommandListener {

    /** Link status: 0 connected, anything else lost. */
    boolean onStatusChange(int status);

    /** A notification the camera pushed (type plus param). */
    boolean onNotify(JSONObject notify);

    /** The reply to a command sent with sendCommand/sendJson; rval below 0 is a failure. */
    boolean onResponse(JSONObject reply, int msgId, int rval);
}
