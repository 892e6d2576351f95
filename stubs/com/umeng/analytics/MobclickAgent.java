/*
 * Stand-in for the umeng analytics SDK (no registry serves it): only the members the app calls,
 * under the names it calls them. Nothing is collected or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void a(boolean enabled) {
    }

    public static void b(boolean enabled) {
    }

    public static void a(Context context, String event) {
    }

    public static void c(Context context) {
    }

    /**
     * The SDK's onEvent queues the event for its reports, while this returns at once.
     */
    public static void onEvent(Context context, String event) {
    }

    public static void onEvent(Context context, String event, String label) {
    }
}
