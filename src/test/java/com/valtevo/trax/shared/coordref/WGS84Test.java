/*
 * Checks WGS84.getDistanceFast in metres against haversine values, each within a few metres, and
 * against the check-in limit.
 */
package com.valtevo.trax.shared.coordref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.shared.shape.Coord;

import org.junit.Test;

public class WGS84Test {

    private static final Coord GATE = new Coord(52.516275, 13.377704);

    /** Distances (haversine reference values) against the check-in limit. */
    @Test
    public void distanceDecidesCheckinRange() {
        double toTower = WGS84.getInstance().getDistanceFast(GATE, new Coord(52.520815, 13.409419));
        double toStation = WGS84.getInstance().getDistanceFast(GATE, new Coord(52.510972, 13.434567));
        assertEquals(2204.5, toTower, 5);
        assertEquals(3892.9, toStation, 5);
        assertTrue(toTower < DefaultOptions.MAX_CHECKIN_DISTANCE);
        // These pass only if the limit lies between about 2204.5 and 3892.9 m.
        assertTrue(toStation >= DefaultOptions.MAX_CHECKIN_DISTANCE);
    }

    @Test
    public void distanceAcrossTheDateLine() {
        // The points are 0.02° of longitude apart on the equator, about 2223.9 m, so the distance
        // takes the short way across ±180° rather than 359.98°.
        assertEquals(2223.9, WGS84.getInstance().getDistanceFast(new Coord(0, 179.99), new Coord(0, -179.99)), 1);
    }
}
