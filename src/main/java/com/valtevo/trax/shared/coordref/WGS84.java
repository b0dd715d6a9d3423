/*
 * The WGS84 reference system. getDistanceFast is an equirectangular approximation on the mean
 * earth radius: exact enough for the short distances it is compared with (metres to kilometres).
 */
package com.valtevo.trax.shared.coordref;

import com.valtevo.trax.shared.shape.Coord;

public class WGS84 {

    private static final double EARTH_RADIUS_METRES = 6371008.8;

    private static final WGS84 INSTANCE = new WGS84();

    private WGS84() {
    }

    public static WGS84 getInstance() {
        return INSTANCE;
    }

    /** Distance between a and b in metres. */
    public double getDistanceFast(Coord a, Coord b) {
        double dLon = b.getLon() - a.getLon();
        if (dLon > 180) dLon -= 360;
        else if (dLon < -180) dLon += 360;
        double x = Math.toRadians(dLon) * Math.cos(Math.toRadians((a.getLat() + b.getLat()) / 2));
        double y = Math.toRadians(b.getLat() - a.getLat());
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS_METRES;
    }
}
