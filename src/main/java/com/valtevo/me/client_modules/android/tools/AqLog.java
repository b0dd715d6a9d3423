/*
 * Logging under the app's tag, each line prefixed with the simple class name of its source.
 */
package com.valtevo.me.client_modules.android.tools;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;

public class AqLog {

    private AqLog() {
    }

    public static void d(Object source, String msg) {
        Log.d(AndroidSettings.LOG_TAG, prefix(source) + msg);
    }

    public static void i(Object source, String msg) {
        Log.i(AndroidSettings.LOG_TAG, prefix(source) + msg);
    }

    public static void w(Object source, String msg) {
        Log.w(AndroidSettings.LOG_TAG, prefix(source) + msg);
    }

    public static void e(Object source, String msg) {
        Log.e(AndroidSettings.LOG_TAG, prefix(source) + msg);
    }

    /**
     * Builds "[Name] " from the source's class, or from the source itself when it is a Class, as
     * in AqLog.w(UpdateDialogController.class, ...). Anonymous classes have an empty simple name,
     * so the full class name is used instead. A null source gives no prefix.
     */
    private static String prefix(Object source) {
        if (source == null) {
            return "";
        }
        Class<?> c = source instanceof Class ? (Class<?>) source : source.getClass();
        String name = c.getSimpleName();
        return "[" + (name.length() > 0 ? name : c.getName()) + "] ";
    }
}
