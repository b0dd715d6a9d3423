/*
 * Builds the Intent that opens the map screen, the only place that names the map SDK's activity.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;

public class MapScreenIntentFactory {

	private MapScreenIntentFactory() {
	}

	/**
	 * Callers add the extras that pick the overlay ("pickFakePos", BasicMapScreen.EXTRA_KEY_SERVICE_ID).
	 */
	public static Intent createMapScreenIntent(Context context) {
		return new Intent(context, MapScreen.class);
	}
}
