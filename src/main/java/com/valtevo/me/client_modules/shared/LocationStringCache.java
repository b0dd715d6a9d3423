/*
 * Remembers reverse-geocoded addresses by position and answers from them within a radius; a miss
 * is looked up through the geocoder on the controller's thread and handed to the waiter.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Vector;

/**
 * Entries are {Coord, IAddress} pairs; the list is guarded by synchronizing on it.
 */
public class LocationStringCache implements ILocationStringCache {

    /**
     * Adding a 21st entry drops the oldest one.
     */
    private static final int MAX_ENTRIES = 20;

    private final PushPluginController ppc;

    /** pairs {Coord, IAddress}, the newest last */
    private final Vector entries = new Vector();

    public LocationStringCache(PushPluginController ppc) {
        this.ppc = ppc;
    }

    /**
     * The scan runs from newest to oldest and returns the first entry within the radius
     * (inclusive), so a newer nearby entry wins over a closer older one.
     */
    public IAddress getCachedAddress(Coord coord, int radiusMetres) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                Object[] e = (Object[]) entries.elementAt(i);
                if (WGS84.getInstance().getDistanceFast((Coord) e[0], coord) <= radiusMetres) return (IAddress) e[1];
            }
        }
        return null;
    }

    public void getAddress(final Coord coord, final int radiusMetres, final ILocationStringWaiter waiter) {
        // The new Coord built from coord is what is looked up, stored and handed to the waiter.
        final Coord where = new Coord(coord);
        ppc.getPPCThread().execute(new Runnable() {
            public void run() {
                // The cache is checked again on the controller's thread before any geocoding.
                IAddress address = getCachedAddress(where, radiusMetres);
                IGeoCoder geoCoder = ppc.getGeoCoder();
                // Without a geocoder only the cache can answer.
                if (address == null && geoCoder != null) {
                    try {
                        address = geoCoder.loadAddressToCoord(where);
                    } catch (IOException e) {
                        // On failure the address stays null, so nothing is cached and the waiter
                        // is not called.
                        CoreLog.w("[LocationStringCache] geocoding failed: " + e.getMessage());
                    }
                    if (address != null) {
                        synchronized (entries) {
                            entries.addElement(new Object[] {where, address});
                            if (entries.size() > MAX_ENTRIES) entries.removeElementAt(0);
                        }
                    }
                }
                // The waiter runs on the controller's thread and only when an address was found; a
                // miss is never reported to it.
                if (address != null) waiter.handleLocationStringFound(where, address);
            }
        });
    }

    public void clear() {
        // Vector.removeAllElements synchronizes on the vector itself, the same lock the other
        // methods take.
        entries.removeAllElements();
    }
}
