package com.valtevo.me.client_modules.android.service;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;

/**
 * The shared logging switch of the GUI.
 */
public class Logger
{
	public static boolean ENABLE_LOGGING = false;

	/**
	 * @param level null for info, "ve" for verbose, "er" for error
	 */
	public static void log(String message, String level)
	{
		if (!ENABLE_LOGGING) return;
		if ("ve".equals(level)) Log.v(AndroidSettings.LOG_TAG, message);
		else if ("er".equals(level)) Log.e(AndroidSettings.LOG_TAG, message);
		else Log.i(AndroidSettings.LOG_TAG, message);
	}
}
