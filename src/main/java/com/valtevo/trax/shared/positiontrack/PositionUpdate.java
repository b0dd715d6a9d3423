/*
 * One position fix as a provider reports it: time, position, reference system (1 = WGS84),
 * positioning method (0 GPS, 2 cell/network) and the confidence radius (set through
 * PositionUpdateFieldManager, -1 while unknown).
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.shape.Coord;

import java.util.Date;

public class PositionUpdate {

    private Date time;
    private Coord position;
    private byte coordinateReferenceSystemId;
    private byte positioningMethod;
    int confidenceMeters = -1;

    public PositionUpdate() {
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Coord getPosition() {
        return position;
    }

    public void setPosition(Coord position) {
        this.position = position;
    }

    public byte getCoordinateReferenceSystemId() {
        return coordinateReferenceSystemId;
    }

    public void setCoordinateReferenceSystemId(byte id) {
        this.coordinateReferenceSystemId = id;
    }

    public byte getPositioningMethod() {
        return positioningMethod;
    }

    public void setPositioningMethod(byte method) {
        this.positioningMethod = method;
    }
}
