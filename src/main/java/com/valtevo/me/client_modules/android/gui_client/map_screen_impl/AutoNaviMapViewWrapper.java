/*
 * Adapts the mapabc MapView to the IMapView interface so shared map-screen code can drive it
 * without touching the SDK. One MapView, created in the constructor, is the only state, and every
 * instance method forwards to it, its controller or its projection. coord2GeoPoint and
 * geoPoint2Coord translate between the project's degree-based Coord and the SDK's integer
 * microdegree GeoPoint on the way in and out. Overlays are wrapped in AutoNaviOverlayHost so they
 * receive this wrapper rather than the SDK view, and navigation hands off to another activity
 * through an ACTION_VIEW intent. cleanUp drops the view and so must be the last call on an
 * instance.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapController;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;

import java.util.List;
import java.util.Locale;

/**
 * Map view wrapper for the AutoNavi (mapabc) SDK
 */
public class AutoNaviMapViewWrapper implements IMapView {

    /**
     * The only state, set in the constructor and cleared by cleanUp; every other instance method
     * dereferences it, so none may be called after cleanUp.
     */
    private MapView mapView;

    /**
     * Instantiates a new auto navi map view wrapper.
     *
     * @param activity the activity
     */
    public AutoNaviMapViewWrapper(Activity activity) {
        // The activity becomes the view's context, which getContext returns and navigateTo later
        // uses to start an activity; the API key comes from plugin options.
        mapView = new MapView(activity, PluginOptions.MAP_API_KEY);
        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.setFocusable(true);
        // Clickable, enabled and focusable together let the view receive touch and key input, and
        // the SDK supplies its own zoom buttons.
        mapView.setBuiltInZoomControls(true);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#getView()
     */
    @Override
    public View getView() {
        return mapView;
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#animateTo(com.valtevo.trax.shared.shape.Coord, com.valtevo.trax.shared.shape.Coord)
     */
    @Override
    public void animateTo(Coord upperLeft, Coord lowerRight) {
        GeoPoint ulGeoPoint = AutoNaviMapViewWrapper.coord2GeoPoint(upperLeft);
        GeoPoint lrGeoPoint = AutoNaviMapViewWrapper.coord2GeoPoint(lowerRight);
        // Averages the corners in microdegrees with integer division, e.g. latitudes 40,000,000
        // and 38,000,000 give 39,000,000; for valid coordinates the sums stay within int range,
        // since latitudes are at most 90,000,000 and longitudes 180,000,000 in magnitude.
        GeoPoint center = new GeoPoint(
                (ulGeoPoint.getLatitudeE6() + lrGeoPoint.getLatitudeE6()) / 2,
                (ulGeoPoint.getLongitudeE6() + lrGeoPoint.getLongitudeE6()) / 2
            );
        // Centers on the middle of both corners with a fixed zoom level; the span itself is not used.
        MapController mapController = mapView.getController();
        mapController.setCenter(center);
        mapController.setZoom(13);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#postInvalidate()
     */
    @Override
    public void postInvalidate() {
        mapView.postInvalidate();
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#cleanUp()
     */
    @Override
    public void cleanUp() {
    	// Only releases this wrapper's reference; no SDK teardown is called here.
    	mapView = null;
    }

    /**
     * Switches the displayed map overlays to represent (live) traffic information.
     *
     * @param traffic the new traffic
     */
    public void setTraffic(boolean traffic) {
        // Called by MapScreen when a map mode is picked; traffic and satellite are separate flags,
        // so callers set both explicitly.
        mapView.setTraffic(traffic);
    }

    /**
     * Sets the satellite.
     *
     * @param satellite the new satellite
     */
    public void setSatellite(boolean satellite) {
        mapView.setSatellite(satellite);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#getHeight()
     */
    @Override
    public int getHeight() {
        return mapView.getHeight();
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#getContext()
     */
    @Override
    public Context getContext() {
        return mapView.getContext();
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#zoomInFixing(int, int)
     */
    @Override
    public void zoomInFixing(int x, int y) {
        // Zooms in one level while keeping the map point under pixel (x, y) in place on screen.
        mapView.getController().zoomInFixing(x, y);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#animateTo(com.valtevo.trax.shared.shape.Coord)
     */
    @Override
    public void animateTo(Coord nuPosition) {
        // A null position reaches the controller as GeoPoint(0, 0), because coord2GeoPoint maps
        // null that way.
        mapView.getController().animateTo(AutoNaviMapViewWrapper.coord2GeoPoint(nuPosition));
    }

    /**
     * Returns an GeoPoint instance which represents an equivalent coordinate.
     * @see GeoPoint
     * @param toConvert The Coord instance which should be converted.
     * @return The corresponding GeoPoint instance.
     */
    public static GeoPoint coord2GeoPoint(Coord toConvert) {
        // Scales degrees by one million and casts to int, which truncates toward zero: 12.5
        // becomes 12,500,000 and 1.0000009 becomes 1,000,000, so precision below one microdegree
        // is lost. A null Coord yields GeoPoint(0, 0) instead of throwing.
        return (toConvert == null) ? new GeoPoint(0, 0) :
            new GeoPoint((int)(toConvert.getLat() * 1e6), (int)(toConvert.getLon() * 1e6));
    }

    /**
     * Returns an Coord instance, which represents an equivalent point, but provides the GPS
     * coordinates.
     * @see GeoPoint
     * @see Coord
     * @param toConvert The GeoPoint instance to transform.
     * @param c An existing Coord or null (in this case a new Coord will be created).
     * @return Coord instance. Please note, that c is the possible created object to store the values.
     */
    public static Coord geoPoint2Coord(GeoPoint toConvert, Coord c) {
        // Reuses the caller's Coord when given; only a null c causes a new allocation.
        if (c == null) {
            c = new Coord();
        }
        // With a null GeoPoint the returned Coord keeps its previous values, or its default ones
        // if it was just created.
        if (toConvert != null) {
            // Dividing by the double 1e6 reverses coord2GeoPoint, e.g. 12,500,000 gives 12.5.
            c.setLat(toConvert.getLatitudeE6() / 1e6);
            c.setLon(toConvert.getLongitudeE6() / 1e6);
        }
        return c;
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#getWidth()
     */
    @Override
    public int getWidth() {
        return mapView.getWidth();
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#coord2Pixels(com.valtevo.trax.shared.shape.Coord, android.graphics.Point)
     */
    @Override
    public Point coord2Pixels(Coord pos, Point tmpPoint) {
        // Converts through a GeoPoint and returns whatever Point the projection produces for the
        // view's current center and zoom.
        return mapView.getProjection().toPixels(AutoNaviMapViewWrapper.coord2GeoPoint(pos), null);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#pixels2Coord(int, int, com.valtevo.trax.shared.shape.Coord)
     */
    @Override
    public Coord pixels2Coord(int x, int y, Coord tmpCoord) {
        // Maps the screen pixel to a GeoPoint using the current projection, then to degrees;
        // passing null makes geoPoint2Coord create a new Coord on each call.
        return AutoNaviMapViewWrapper.geoPoint2Coord(mapView.getProjection().fromPixels(x, y), null);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#scrollBy(int, int)
     */
    @Override
    public void scrollBy(int deltaX, int deltaY) {
        mapView.getController().scrollBy(deltaX, deltaY);
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#showStreetViewButton()
     */
    @Override
    public boolean showStreetViewButton() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#setOverlay(com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay)
     */
    @Override
    public void setOverlay(ABasicOverlay overlay) {
        // Replaces the host of the previous overlay, which must no longer draw or take touches.
        List<Overlay> overlays = mapView.getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof AutoNaviOverlayHost)
                overlays.remove(i);
        }
        overlays.add(new AutoNaviOverlayHost(this, overlay));
    }

    /*
     * (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#routeTo(
     *  com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen, com.valtevo.trax.shared.shape.Coord, java.lang.String)
     */
    @Override
    public void routeTo(BasicMapScreen basicMapScreen, Coord navigationTarget, String navigationTargetName) {
        // Routing and navigation behave the same here: both open an external directions view.
        navigateTo(basicMapScreen, navigationTarget, navigationTargetName);
    }

    /*
     * (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#navigateTo(
     *  com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen, com.valtevo.trax.shared.shape.Coord, java.lang.String)
     */
    @Override
    public void navigateTo(BasicMapScreen mapScreen, Coord navigationTarget, String navigationTargetName) {
        // The start point is the latest position held by the push plugin controller, not a
        // location read from the map.
        Coord myPos = PushPluginController.instance().getLatestPosition();
        Uri uri = null;
        // Without a start position or a target, nothing happens and no message is shown.
        if (myPos != null && navigationTarget != null) {
            // Locale.CHINA fixes the number format so %f always uses a dot as decimal separator
            // whatever the device locale; %f prints six decimals, e.g. 12.5 becomes 12.500000.
            String myPosString = String.format(Locale.CHINA, "saddr=%f,%f", myPos.getLat(), myPos.getLon());
            // Builds a directions query: f=d, saddr as the start, and daddr as the target with its
            // URI-encoded name in parentheses.
            uri = Uri.parse("http://maps.google.com/maps?" + "f=d&" +
                    myPosString +
                    (navigationTarget == null ? "" :
                        "&" + String.format(Locale.CHINA, "daddr=%f,%f(%s)&offset=0", navigationTarget.getLat(), navigationTarget.getLon(),
                                Uri.encode(navigationTargetName))));

            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Started from the view's context, which is the activity given to the constructor.
            mapView.getContext().startActivity(i);
            Log.d("valtevo goto", uri.toString());
        }
    }

    /* (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView#getMapButtonsLayout()
     */
    @Override
    public RelativeLayout.LayoutParams getMapButtonsLayout() {
        // Anchors the map buttons in the bottom-right corner of the parent at their natural size.
        RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ret.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ret.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return ret;
    }
}
