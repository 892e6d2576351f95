/*
 * Stand-in for the camera maker's player SDK (no registry serves it): the callback shape the app
 * implements.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    public interface PlayerEncTypeChgCB {
        void onEncTypeChg(int type);
    }
}
