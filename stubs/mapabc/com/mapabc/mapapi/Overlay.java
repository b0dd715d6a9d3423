/*
 * Stand-in for the MapABC map SDK's Overlay (com.mapabc.mapapi): something a MapView draws over
 * its map and offers touches to. The defaults draw nothing and take no event.
 */
package com.mapabc.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    /**
     * Called by the MapView twice per frame: first with shadow true, then with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * @return true if the overlay took the event
     */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /**
     * @return true if the overlay took the event
     */
    public boolean onTrackballEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
