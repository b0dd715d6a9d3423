/*
 * The map as the shared map-screen code sees it, free of any map SDK's types: the view to show,
 * coordinate and pixel conversion, moving the map, the content overlay and hand-offs to navigation.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtevo.trax.shared.shape.Coord;

public interface IMapView {

	View getView();

	/** Where the route and street-view buttons go; null leaves them off the screen. */
	RelativeLayout.LayoutParams getMapButtonsLayout();

	/** Makes overlay the one content overlay of the map. */
	void setOverlay(ABasicOverlay overlay);

	boolean showStreetViewButton();

	void navigateTo(BasicMapScreen screen, Coord target, String targetName);

	void routeTo(BasicMapScreen screen, Coord target, String targetName);

	void animateTo(Coord upperLeft, Coord lowerRight);

	void animateTo(Coord position);

	void postInvalidate();

	void cleanUp();

	int getHeight();

	int getWidth();

	Context getContext();

	void zoomInFixing(int x, int y);

	/** Pixels relative to the map view's top-left corner. */
	Point coord2Pixels(Coord pos, Point tmpPoint);

	Coord pixels2Coord(int x, int y, Coord tmpCoord);

	void scrollBy(int dx, int dy);
}
