/*
 * Holds process-wide settings as static fields: the GUI storage file name, default credentials, an
 * exit flag, fake-position defaults and the log tag.
 */
package com.valtevo.me.client_modules.android;

/**
 * Just store vital important key value pair
 */
public class AndroidSettings {
	
	private AndroidSettings() {/* nothing to do */}
	
	public static final String GUI_STORAGE_FILE = "valtevo_gui_storage";
	/**
	 * Fields without final can be reassigned at run time by any class. The final ones are
	 * constants fixed at compile time.
	 */
	public static int INFO_MAGIC_KEY = 0x25;
	public static boolean USE_FAKE_CREDENTIALS = false;
	public static String DEFAULT_USER_NAME = "";
	public static String DEFAULT_PASSWORD = "PLACEHOLDER_PASSWORD";

	public static boolean SYSTEM_EXIT_ON_SERVICE_END = true;

	public static final float DEFAULT_FAKE_POSITION_X = 42.353977f;
	public static final float DEFAULT_FAKE_POSITION_Y = -71.048584f;
	public static final boolean DEFAULT_USE_FAKE_POSITION = false;
	
    /** Android log may have other names, define here */
	public static String LOG_TAG = "valtevo";
}
