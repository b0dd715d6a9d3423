/*
 * The dialog that asks the user to rate the app in the market, once the app has been started
 * PluginOptions.NUMBER_OF_STARTS_UNTIL_RATING times. "Later" starts the count again; "rate now"
 * and "never" stop it for good. The count and the answer are kept in the GUI preferences.
 */
package com.valtevo.me.client_modules.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;

public class RatingDialogController {

	private static final String KEY_STARTS = "rating_dialog.starts";
	private static final String KEY_DONE = "rating_dialog.done";

	/** the start of this process has been counted */
	private static boolean startCounted = false;

	private RatingDialogController() {
	}

	/**
	 * Counts this start of the app (once per process) and tells whether it is time to ask.
	 */
	public static boolean shouldShowDialog(Context c) {
		SharedPreferences prefs = prefs(c);
		if (prefs.getBoolean(KEY_DONE, false)) {
			return false;
		}
		int starts = prefs.getInt(KEY_STARTS, 0);
		if (!startCounted) {
			startCounted = true;
			prefs.edit().putInt(KEY_STARTS, ++starts).commit();
			return starts >= PluginOptions.NUMBER_OF_STARTS_UNTIL_RATING;
		}
		return false;
	}

	public static Dialog getMarketRateDialog(final Activity a, final int dialogId) {
		AlertDialog dialog = new AlertDialog.Builder(a)
				.setMessage(ResourceTranslator.getString(a, "rating_dialog_message"))
				.setPositiveButton(ResourceTranslator.getString(a, "rating_dialog_button_rate_now"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						prefs(a).edit().putBoolean(KEY_DONE, true).commit();
						UpdateDialogController.openMarketPage(a);
					}
				})
				.setNeutralButton(ResourceTranslator.getString(a, "rating_dialog_button_later"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						prefs(a).edit().putInt(KEY_STARTS, 0).commit();
					}
				})
				.setNegativeButton(ResourceTranslator.getString(a, "rating_dialog_button_never"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						prefs(a).edit().putBoolean(KEY_DONE, true).commit();
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				a.removeDialog(dialogId);
			}
		});
		return dialog;
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(AndroidSettings.GUI_STORAGE_FILE, Context.MODE_PRIVATE);
	}
}
