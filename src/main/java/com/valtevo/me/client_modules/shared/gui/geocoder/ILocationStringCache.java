package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface ILocationStringCache {

    /** Null on a miss. */
    IAddress getCachedAddress(Coord coord, int radiusMetres);

    /** Looks the address up in the background and hands it to the waiter. */
    void getAddress(Coord coord, int radiusMetres, ILocationStringWaiter waiter);
}
