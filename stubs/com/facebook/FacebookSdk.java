/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): only the member the app
 * calls. It connects to nothing.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * The body is empty here, unlike Facebook's SDK, which sets itself up when this is called.
     */
    public static void sdkInitialize(Context context) {
    }
}
