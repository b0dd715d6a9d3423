/*
 * Address lookups both ways between coordinates, free-text queries and template addresses, each of
 * which may fail with IOException.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

public interface IGeoCoder {

    /**
     * LocationStringCache calls this and treats a null result as nothing found.
     */
    IAddress loadAddressToCoord(Coord coord) throws IOException;

    IAddress[] loadCoordCandidatesToFreeQuery(String queryString) throws IOException;

    IAddress loadCoordToAddress(IAddress templateAddress) throws IOException;

    IAddress[] loadCoordCandidatesToAddress(IAddress templateAddress) throws IOException;
}
