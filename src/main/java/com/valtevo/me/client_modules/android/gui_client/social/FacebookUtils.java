/*
 * Helpers for the Facebook parts of the screens.
 */
package com.valtevo.me.client_modules.android.gui_client.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valtevo.me.client_modules.shared.StringProvider;

public class FacebookUtils {

    /** opens the user's page on the wall (StringProvider URL 45 plus the user id); no id, no page */
    public static void showFacebookUserPage(Activity a, String userId) {
        if (userId == null || userId.length() == 0) return;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringProvider.instance().getURL((byte) 45) + userId)));
        } catch (ActivityNotFoundException e) {
            Log.w("FacebookUtils", "no browser for the user page: " + e);
        }
    }
}
