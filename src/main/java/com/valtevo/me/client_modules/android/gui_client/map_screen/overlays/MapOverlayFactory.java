/*
 * Picks the map screen's content overlay from the extras of the screen's Intent: "pickFakePos"
 * (true) for picking a virtual position, BasicMapScreen.EXTRA_KEY_SERVICE_ID for a channel's
 * events, and otherwise the user's position. Never returns null.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.os.Bundle;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.PushPluginController;

public class MapOverlayFactory {

	private static final String EXTRA_KEY_PICK_FAKE_POSITION = "pickFakePos";

	private MapOverlayFactory() {
	}

	public static ABasicOverlay createOverlay(BasicMapScreen screen, IMapView mapView, Bundle extras) {
		if (extras != null && extras.getBoolean(EXTRA_KEY_PICK_FAKE_POSITION))
			return new PickPositionOverlay(screen, mapView);
		if (extras != null && extras.containsKey(BasicMapScreen.EXTRA_KEY_SERVICE_ID))
			return new ChannelEventsOverlay(screen, mapView,
					PushPluginController.instance().getServiceToId(extras.getLong(BasicMapScreen.EXTRA_KEY_SERVICE_ID)));
		return new UserPositionOverlay(screen, mapView);
	}
}
