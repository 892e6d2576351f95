/*
 * Stand-in for the camera maker's streaming client SDK (no registry serves it): the callback
 * shapes NPClient calls, only those the app implements.
 */
package org.hik.np;

public class NPClientCB {

    /** Stream data: type 0 is the session description, 1 and 2 carry stream bytes. */
    public interface NPCDataCB {
        void onNPCData(int handle, int dataType, byte[] data, int length, byte[] reserved);
    }

    public interface NPCMsgCB {
        void onNPCMsg(int handle, int message, byte[] data, int length, byte[] reserved);
    }
}
