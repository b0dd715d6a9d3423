/*
 * The dialog that tells of a newer version of the app. It is shown once for each new version:
 * the version last shown is kept in the GUI preferences. "Update now" opens the app's market page.
 */
package com.valtevo.me.client_modules.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.DefaultOptions;

public class UpdateDialogController {

	private static final String KEY_VERSION_SHOWN = "update_dialog.version_shown";

	private UpdateDialogController() {
	}

	public static boolean shouldShowDialog(Context c, int updateVersion) {
		return c.getSharedPreferences(AndroidSettings.GUI_STORAGE_FILE, Context.MODE_PRIVATE).getInt(KEY_VERSION_SHOWN, 0) < updateVersion;
	}

	public static Dialog getUpdateDialog(final Activity a, int updateVersion) {
		a.getSharedPreferences(AndroidSettings.GUI_STORAGE_FILE, Context.MODE_PRIVATE).edit()
				.putInt(KEY_VERSION_SHOWN, updateVersion).commit();
		return new AlertDialog.Builder(a)
				.setTitle(ResourceTranslator.getString(a, "update_available_dialog_title"))
				.setMessage(ResourceTranslator.getString(a, "update_available_dialog_message"))
				.setPositiveButton(ResourceTranslator.getString(a, "update_dialog_button_update_now"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openMarketPage(a);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/** opens the market's page of this app */
	static void openMarketPage(Activity a) {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DefaultOptions.PACKAGE_NAME));
		try {
			a.startActivity(market);
		} catch (android.content.ActivityNotFoundException e) {
			AqLog.w(UpdateDialogController.class, "no market app: " + e.getMessage());
		}
	}
}
