/*
 * Stand-in for the MapABC map SDK's LocationManagerProxy (com.mapabc.mapapi): hands on to
 * Android's LocationManager. "MapABCNetwork", the SDK's cell/Wi-Fi positioning, is Android's
 * network provider; other provider names pass through. Updates arrive on the main looper. A
 * missing provider or permission is logged and gives no fix.
 */
package com.mapabc.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class LocationManagerProxy {

    private static final String MAPABC_NETWORK = "MapABCNetwork";
    private static final String TAG = "LocationManagerProxy";

    private final LocationManager locationManager;

    public LocationManagerProxy(Context context, String apiKey) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastKnownLocation(String provider) {
        try {
            return locationManager.getLastKnownLocation(toAndroidProvider(provider));
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "no last location from " + provider + ": " + e);
            return null;
        }
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        try {
            locationManager.requestLocationUpdates(toAndroidProvider(provider), minTime, minDistance, listener,
                    Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "no location updates from " + provider + ": " + e);
        }
    }

    public void removeUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    private static String toAndroidProvider(String provider) {
        return MAPABC_NETWORK.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
    }
}
