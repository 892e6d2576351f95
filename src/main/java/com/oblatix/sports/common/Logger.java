/*
 * Wraps android.util.Log behind one global switch that is off by default; while it is off, every
 * method skips logging and returns 0. getTag builds tags with a fixed prefix.
 */
package com.oblatix.sports.common;

import android.util.Log;

public class Logger {

    /**
     * Public and mutable, so any code can turn all logging on or off at run time; crash reports
     * sent to error are also dropped while it is false.
     */
    public static boolean enabled = false;

    public static int verbose(String tag, String msg) {
        // When enabled, returns what Log returns, the number of bytes written.
        return enabled ? Log.v(tag, msg) : 0;
    }

    public static int debug(String tag, String msg) {
        return enabled ? Log.d(tag, msg) : 0;
    }

    public static int info(String tag, String msg) {
        return enabled ? Log.i(tag, msg) : 0;
    }

    public static int warn(String tag, String msg) {
        return enabled ? Log.w(tag, msg) : 0;
    }

    public static int error(String tag, String msg) {
        return enabled ? Log.e(tag, msg) : 0;
    }

    /**
     * Logs only the throwable, with no message text.
     */
    public static int warning(String tag, Throwable tr) {
        return enabled ? Log.w(tag, tr) : 0;
    }

    public static int warningWithThrowable(String tag, String msg, Throwable tr) {
        return enabled ? Log.w(tag, msg, tr) : 0;
    }

    public static int errorWithThrowable(String tag, String msg, Throwable tr) {
        return enabled ? Log.e(tag, msg, tr) : 0;
    }

    /**
     * For example, Logger.class gives "oblatix_Logger".
     */
    public static String getTag(Class c) {
        return "oblatix_" + c.getSimpleName();
    }
}
