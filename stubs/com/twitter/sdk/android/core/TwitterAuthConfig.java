/*
 * Stand-in for the Twitter kit's consumer key holder (a sign-in service, not rebuilt).
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /**
     * Both key and secret are dropped, while the kit's class stores them and hands them back
     * through its getters.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
