/*
 * Stand-in for the Fabric SDK host that starts the Twitter kit (a sign-in service, not rebuilt):
 * only the member the app calls. It connects to nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Each call gives a new object and no kit is started, while the SDK starts the given kits and
     * returns one shared instance.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
