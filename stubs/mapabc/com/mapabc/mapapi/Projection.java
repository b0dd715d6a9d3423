/*
 * Stand-in for the MapABC map SDK's Projection (com.mapabc.mapapi): converts between GeoPoints
 * and pixels of a MapView (relative to its top-left corner) at the view's current centre and
 * zoom. MapView.getProjection gives a Web-Mercator one.
 */
package com.mapabc.mapapi;

import android.graphics.Point;

public interface Projection {

    /**
     * @param out the Point to fill, or null for a new one
     * @return the filled Point
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
