/*
 * Stand-in for the umeng analytics SDK's settings (no registry serves it): only the member the app
 * calls. It keeps nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void a(boolean enabled) {
    }
}
