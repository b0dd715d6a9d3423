/*
 * Stand-in for the MapABC map SDK's MapController (com.mapabc.mapapi): moves and zooms the MapView
 * it belongs to; any thread may call it. animateTo jumps straight to the point.
 */
package com.mapabc.mapapi;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public synchronized void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    /**
     * @return the zoom level set, kept within 1..19
     */
    public synchronized int setZoom(int level) {
        mapView.moveTo(mapView.getMapCenter(), level);
        return mapView.getZoomLevel();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /**
     * Zooms in one level, keeping the map point under pixel (x, y) where it is.
     *
     * @return false if the map is at its highest zoom already
     */
    public synchronized boolean zoomInFixing(int x, int y) {
        int zoom = mapView.getZoomLevel();
        if (zoom >= MapView.MAX_ZOOM) {
            return false;
        }
        GeoPoint center = mapView.getMapCenter();
        // A world pixel doubles at the next level; the fixed point stays (x, y) off the middle.
        double offsetX = x - mapView.getWidth() / 2.0;
        double offsetY = y - mapView.getHeight() / 2.0;
        mapView.moveTo(MapView.fromWorld(2 * MapView.worldX(center, zoom) + offsetX,
                2 * MapView.worldY(center, zoom) + offsetY, zoom + 1), zoom + 1);
        return true;
    }

    /**
     * Moves the centre by the given pixels.
     */
    public synchronized void scrollBy(int dx, int dy) {
        int zoom = mapView.getZoomLevel();
        GeoPoint center = mapView.getMapCenter();
        mapView.moveTo(MapView.fromWorld(MapView.worldX(center, zoom) + dx, MapView.worldY(center, zoom) + dy, zoom),
                zoom);
    }

    synchronized void zoomIn() {
        setZoom(mapView.getZoomLevel() + 1);
    }

    synchronized void zoomOut() {
        setZoom(mapView.getZoomLevel() - 1);
    }
}
