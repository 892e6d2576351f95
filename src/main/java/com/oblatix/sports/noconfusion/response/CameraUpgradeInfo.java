/*
 * Gson fills it from the upgrade reply, and Java serialization writes it to the file.
 */
package com.oblatix.sports.noconfusion.response;

import java.io.Serializable;

/** One firmware offered by the server; an empty id means none. Saved to a file as it is. */
public class CameraUpgradeInfo implements Serializable {
    /**
     * Kept fixed so that copies saved earlier still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String url;
    public String version;
    public String cameraType;
    public String deviceVersion;
    public String md5;
    public long fileSize;
    public String desc;
}
