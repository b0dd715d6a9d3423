/*
 * The core's log: levels 0 verbose, 1 info, 2 warning, 3 error, each gated by Android's
 * per-tag log level (tag "ValtevoCore").
 */
package com.valtevo.me.client_modules.shared;

import android.util.Log;

public class CoreLog {

    private static final String TAG = "ValtevoCore";

    /**
     * The level byte is the index into this table.
     */
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR};

    private CoreLog() {
    }

    private static int priority(byte level) {
        // Out-of-range levels are clamped: -1 maps to VERBOSE, 7 to ERROR.
        return PRIORITIES[Math.max(0, Math.min(level, PRIORITIES.length - 1))];
    }

    public static boolean canLog(byte level) {
        // Gated by Android's per-tag setting for "ValtevoCore".
        return Log.isLoggable(TAG, priority(level));
    }

    public static boolean canLogV() {
        return canLog((byte) 0);
    }

    public static boolean canLogW() {
        return canLog((byte) 2);
    }

    public static boolean canLogE() {
        return canLog((byte) 3);
    }

    public static void log(byte level, String msg) {
        // log checks canLog again, so a caller's own canLog test only saves building the message
        // string, as AnalyticsReporter does.
        if (canLog(level)) Log.println(priority(level), TAG, msg);
    }

    public static void v(String msg) {
        log((byte) 0, msg);
    }

    public static void w(String msg) {
        log((byte) 2, msg);
    }

    public static void e(String msg) {
        log((byte) 3, msg);
    }
}
