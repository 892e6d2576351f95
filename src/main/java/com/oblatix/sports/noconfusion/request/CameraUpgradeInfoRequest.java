/*
 * Holds the camera fields of an upgrade query and turns them into the query parameters that
 * ApiService.getCameraUpgradeInfo sends.
 */
package com.oblatix.sports.noconfusion.request;

import java.util.HashMap;
import java.util.Map;

/** The camera an upgrade is asked for: its type, firmware version and hardware version. */
public class CameraUpgradeInfoRequest {
    public String cameraType;
    public String version;
    public String deviceVersion;

    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cameraType", cameraType);
        map.put("version", version);
        // Only deviceVersion is turned from null into an empty string; cameraType and version go
        // in as they are, null included.
        map.put("deviceVersion", deviceVersion == null ? "" : deviceVersion);
        return map;
    }
}
