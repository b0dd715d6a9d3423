/*
 * Keeps the user's GPS accuracy profile, 0 (saves the battery most) to 3 (most accurate), in the
 * GUI preferences and hands its update interval and distance to the GPS position provider.
 * Profiles above 1 use GPS actively. The top profile drains the battery, so it lasts one run of
 * the app only: resetProfileIfNecessary, called at start, returns it to the default.
 */
package com.valtevo.me.client_modules.android.gui_client.settings;

import android.content.Context;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.trax.client.android.positiontrack.AndroidGPSPositionProvider;

public class GPSControl {

	public static final byte DEFAULT_PROFILE = 2;
	public static final byte HIGHEST_PROFILE = 3;

	private static final String KEY_PROFILE = "gps_control.profile";
	/** minimum time (ms) and distance (m) between GPS updates for each profile */
	private static final long[] INTERVALS = {15 * 60 * 1000L, 5 * 60 * 1000L, 60 * 1000L, 10 * 1000L};
	private static final float[] DISTANCES = {1000f, 500f, 150f, 10f};

	private static GPSControl theInstance;

	public static synchronized GPSControl instance() {
		if (theInstance == null) {
			theInstance = new GPSControl();
		}
		return theInstance;
	}

	private GPSControl() {
	}

	public byte getCurrentProfile(Context c) {
		int profile = c.getSharedPreferences(AndroidSettings.GUI_STORAGE_FILE, Context.MODE_PRIVATE).getInt(KEY_PROFILE, DEFAULT_PROFILE);
		return (byte) (profile < 0 || profile > HIGHEST_PROFILE ? DEFAULT_PROFILE : profile);
	}

	public void setProfile(Context c, byte profile) {
		c.getSharedPreferences(AndroidSettings.GUI_STORAGE_FILE, Context.MODE_PRIVATE).edit().putInt(KEY_PROFILE, profile).commit();
		apply(profile);
	}

	public void resetProfileIfNecessary(Context c) {
		byte profile = getCurrentProfile(c);
		if (profile == HIGHEST_PROFILE) {
			setProfile(c, DEFAULT_PROFILE);
		} else {
			apply(profile);
		}
	}

	private void apply(byte profile) {
		if (AndroidGPSPositionProvider.profileControllingAvailable()) {
			AndroidGPSPositionProvider.updateProfile(INTERVALS[profile], DISTANCES[profile]);
		}
	}
}
