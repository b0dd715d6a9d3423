/*
 * Stand-in for the MapABC map SDK's GeoPoint (com.mapabc.mapapi): an immutable position in
 * microdegrees. The SDK's 4-argument constructor converts a raw fix by asking the vendor's offset
 * server; there is no such server here, so it fails as when the server cannot be reached (no
 * network call is made) and the callers go on with the raw coordinates.
 */
package com.mapabc.mapapi;

import android.content.Context;

import java.net.ConnectException;

public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /**
     * The offset conversion of a raw fix through the vendor's server.
     *
     * @throws ConnectException always: the conversion server cannot be had
     */
    public GeoPoint(double latitude, double longitude, Context context, String apiKey) throws ConnectException {
        throw new ConnectException("no offset conversion server");
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
