/*
 * Stand-in for the camera maker's player SDK (no registry serves it): only the members the app
 * calls. It hands out ports 0 to 15 and takes the stream bytes it is given, counting them; it
 * decodes and shows nothing, so it never knows a picture size.
 */
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

public class Player {

    public static class SESSION_INFO {
        public int nInfoLen;
        public int nInfoType;
    }

    public static class MPInteger {
        public int value;
    }

    private static Player instance;

    private final boolean[] ports = new boolean[16];
    private long inputBytes;

    public static synchronized Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    public synchronized int getPort() {
        for (int i = 0; i < ports.length; i++) {
            if (!ports[i]) {
                ports[i] = true;
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean freePort(int port) {
        boolean used = port >= 0 && port < ports.length && ports[port];
        if (used) {
            ports[port] = false;
        }
        return used;
    }

    public boolean setStreamOpenMode(int port, int mode) {
        return true;
    }

    public boolean openStreamAdvanced(int port, int protocol, SESSION_INFO info, byte[] head, int bufferSize) {
        return info != null && head != null;
    }

    public int getLastError(int port) {
        return 0;
    }

    public boolean play(int port, SurfaceHolder holder) {
        return true;
    }

    public synchronized boolean inputData(int port, byte[] data, int length) {
        inputBytes += length;
        return true;
    }

    /** The stream bytes taken so far, on any port. */
    public synchronized long getInputBytes() {
        return inputBytes;
    }

    public boolean setEcnTypeChgCB(int port, PlayerCallBack.PlayerEncTypeChgCB callback) {
        return true;
    }

    public boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        return false;
    }

    public boolean stop(int port) {
        return true;
    }

    public boolean closeStream(int port) {
        return true;
    }
}
