/*
 * Small helpers of the Android GUI: the three-state flag values, clamping, the UI-thread test,
 * date texts in an event's time zone and the state of the position sources.
 */
package com.valtevo.me.client_modules.android.tools;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.valtevo.me.client_modules.android.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utilities {

    /** not known yet; 0 so that a new byte array starts as UNKNOWN */
    public static final byte UNKNOWN = 0;
    public static final byte YES = 1;
    public static final byte NO = 2;

    private static final long MINUTE_MILLIS = 60 * 1000L;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    private Utilities() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean inUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Date and time in the device's date and time formats, shown in the given time zone (the
     * device's when null).
     */
    public static String getDateTimeString(Context c, long timeMillis, String timeZoneId) {
        TimeZone zone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        dateFormat.setTimeZone(zone);
        timeFormat.setTimeZone(zone);
        Date date = new Date(timeMillis);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * "n minutes ago" within the last hour, "n hours ago" within the last day, else the date and
     * time as getDateTimeString gives them.
     */
    public static String getDateToTimeAgo(Context c, long timeMillis, String timeZoneId) {
        long age = Math.max(0, System.currentTimeMillis() - timeMillis);
        if (age < HOUR_MILLIS) {
            int minutes = (int) (age / MINUTE_MILLIS);
            return c.getResources().getQuantityString(R.plurals.time_ago_minutes, minutes, minutes);
        }
        if (age < 24 * HOUR_MILLIS) {
            int hours = (int) (age / HOUR_MILLIS);
            return c.getResources().getQuantityString(R.plurals.time_ago_hours, hours, hours);
        }
        return getDateTimeString(c, timeMillis, timeZoneId);
    }

    /**
     * @return [0] whether the GPS provider is enabled, [1] whether the network provider is
     */
    public static boolean[] getAvailablePositionSources(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        boolean[] ret = new boolean[2];
        if (lm != null) {
            ret[0] = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            ret[1] = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return ret;
    }
}
