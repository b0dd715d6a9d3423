/*
 * Reads and writes the optional fields of a PositionUpdate: the confidence radius in metres.
 */
package com.valtevo.trax.shared.positiontrack;

public class PositionUpdateFieldManager {

    private PositionUpdateFieldManager() {
    }

    public static void setConfidenceMeters(PositionUpdate pu, int meters) {
        pu.confidenceMeters = meters;
    }

    /** -1 while unknown. */
    public static int getConfidenceMeters(PositionUpdate pu) {
        return pu.confidenceMeters;
    }
}
