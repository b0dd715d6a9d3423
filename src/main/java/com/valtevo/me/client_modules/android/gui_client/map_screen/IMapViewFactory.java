/*
 * Lets the activity that hosts a BasicMapScreen supply the map view of its map SDK.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;

public interface IMapViewFactory {

	IMapView createMapView(Activity activity);
}
