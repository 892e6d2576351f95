/*
 * Stand-in for the Twitter kit (a sign-in service, not rebuilt): only the member the app calls.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

    /**
     * The config is ignored here, while the kit's own Twitter class keeps it for sign-in.
     */
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
