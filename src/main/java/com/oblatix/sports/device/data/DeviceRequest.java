/*
 * An immutable value for one command sent to the camera. The shorter constructors pass null for
 * the key and scope they leave out, so the getters may return null.
 */
package com.oblatix.sports.device.data;

/**
 * One camera command: msg_id, param, type and (S5 settings) the scope it belongs to.
 */
public class DeviceRequest {

    private final int command;
    private final String value;
    private final String key;
    private final String scope;

    public DeviceRequest(int command, String value) {
        this(command, value, null, null);
    }

    public DeviceRequest(int command, String value, String key) {
        this(command, value, key, null);
    }

    /**
     * Every constructor ends here, and no argument is checked, so values are stored exactly as
     * given.
     */
    public DeviceRequest(int command, String value, String key, String scope) {
        this.command = command;
        this.value = value;
        this.key = key;
        this.scope = scope;
    }

    public int getCommand() {
        return command;
    }

    /** The "param" of the request. */
    public String getValue() {
        return value;
    }

    /** The "type" of the request. */
    public String getKey() {
        return key;
    }

    public String getScope() {
        return scope;
    }
}
