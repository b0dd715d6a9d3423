/*
 * The trax layer's log. Levels grow with severity: up to 2 debug, 3-4 info, 5 warning, 6 and up
 * error; each is gated by Android's per-tag log level (tag "TraX").
 */
package com.valtevo.trax.shared.io.logging;

import android.util.Log;

public class TraXLog {

    private static final String TAG = "TraX";

    private TraXLog() {
    }

    private static int priority(int level) {
        if (level <= 2) return Log.DEBUG;
        if (level <= 4) return Log.INFO;
        if (level == 5) return Log.WARN;
        return Log.ERROR;
    }

    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, priority(level));
    }

    public static void log(int level, String msg) {
        if (isLoggable(level)) Log.println(priority(level), TAG, msg);
    }

    public static void log(int level, String msg, Throwable t) {
        if (isLoggable(level)) Log.println(priority(level), TAG, msg + '\n' + Log.getStackTraceString(t));
    }
}
