/*
 * A WGS84 point: latitude and longitude in degrees, altitude in metres. Mutable; equal when all
 * three values are equal.
 */
package com.valtevo.trax.shared.shape;

public class Coord {

    private double lat;
    private double lon;
    private float alt;

    /**
     * Starts at latitude 0, longitude 0 and altitude 0.
     */
    public Coord() {
    }

    public Coord(double lat, double lon) {
        this(lat, lon, 0.0f);
    }

    public Coord(double lat, double lon, float alt) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }

    /**
     * Copies all three values, so later changes to other do not reach this one; a null other
     * throws NullPointerException.
     */
    public Coord(Coord other) {
        set(other);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /** The easting: the longitude. */
    public double getX() {
        return lon;
    }

    /** The northing: the latitude. */
    public double getY() {
        return lat;
    }

    /**
     * Changing a coordinate changes hashCode, so a Coord must not be changed while it is a key in
     * a Hashtable.
     */
    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void set(Coord other) {
        lat = other.lat;
        lon = other.lon;
        alt = other.alt;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Coord)) return false;
        Coord c = (Coord) o;
        // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which matches the bit patterns hashCode uses.
        return Double.compare(lat, c.lat) == 0 && Double.compare(lon, c.lon) == 0
                && Float.compare(alt, c.alt) == 0;
    }

    @Override
    public int hashCode() {
        // Equal coordinates have identical bit patterns, so they always hash alike.
        long l = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon);
        return (int) (l ^ (l >>> 32)) * 31 + Float.floatToIntBits(alt);
    }
}
