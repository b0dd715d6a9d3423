/*
 * Adapts a project ABasicOverlay to the mapabc Overlay type so it can sit in the SDK's overlay
 * list, where AutoNaviMapViewWrapper.setOverlay adds it. Each callback is forwarded with the
 * wrapper in place of the SDK MapView.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;

/**
 * Plugin wrapper for the autonavi sdk overlay.
 */
public class AutoNaviOverlayHost extends Overlay {

    private final ABasicOverlay overlay;
    private final AutoNaviMapViewWrapper mapView;

    /**
     * Instantiates a new auto navi overlay host.
     *
     * @param mapView the map view
     * @param overlay the overlay
     */
    public AutoNaviOverlayHost(AutoNaviMapViewWrapper mapView, ABasicOverlay overlay) {
        this.mapView = mapView;
        this.overlay = overlay;
    }

    /*
     * (non-Javadoc)
     * @see com.mapabc.mapapi.Overlay#draw(android.graphics.Canvas, com.mapabc.mapapi.MapView, boolean)
     */
    @Override
    public void draw(Canvas canvas, MapView mv, boolean shadow) {
        // Ignores mv and passes the wrapper, which holds the same view.
        overlay.draw(canvas, mapView, shadow);
    }

    /*
     * (non-Javadoc)
     * @see com.mapabc.mapapi.Overlay#onTouchEvent(android.view.MotionEvent, com.mapabc.mapapi.MapView)
     */
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mv) {
        // The SDK's default touch handling runs only when the overlay does not consume the event.
        return overlay.onTouchEvent(e, mapView) || super.onTouchEvent(e, mv);
    }

    /*
     * (non-Javadoc)
     * @see com.mapabc.mapapi.Overlay#onTrackballEvent(android.view.MotionEvent, com.mapabc.mapapi.MapView)
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event, MapView mv) {
        // No fallback to the base class: the overlay's answer is final.
        return overlay.onTrackballEvent(event, mapView);
    }
}
