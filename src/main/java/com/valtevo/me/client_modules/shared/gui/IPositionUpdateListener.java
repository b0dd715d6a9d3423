/*
 * Receives the new Coord when the core's position is updated.
 */
package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.trax.shared.shape.Coord;

public interface IPositionUpdateListener {

    void handlePositionUpdate(Coord nuPosition);
}
