/*
 * Implements IGeoCoder on top of Android's Geocoder. Reverse lookups return an AndroidAddress
 * built from the first result that has a locality. Forward lookups build a comma-separated query
 * from a template address, or take a free query string, and wrap every result with its own Coord.
 * Geocoder IOExceptions propagate to the caller.
 */
package com.valtevo.me.client_modules.android.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fetch addresses for particular coordinates
 */
public class AndroidGeoCoder implements IGeoCoder {

    private static final int MAX_RESULTS = 15;
    private Geocoder geocoder;
    /**
     * One shared instance with an empty Address and a default Coord. It is returned whenever a
     * position is rejected, because callers must never get null.
     */
    private AndroidAddress notFoundAddress = new AndroidAddress(new Coord(), new Address(Locale.getDefault()));

    /**
     * @param context the context
     */
    public AndroidGeoCoder(Context context) {
        this.geocoder = new Geocoder(context);
    }

    @Override
    public IAddress loadAddressToCoord(Coord coord) throws IOException {
	// A zero on either axis counts as no position. For example, (0.0, 13.4) is rejected without a
	// network lookup.
	if (coord.getX() == 0.0 || coord.getY() == 0.0) {
	    if (CoreLog.canLogV()) {
		CoreLog.v("[AndroidGeoCoder] no valid position, fetching aborted.");
	    }
	    return notFoundAddress; // nulls not allowed
	}

        List<Address> response = geocoder.getFromLocation(coord.getLat(), coord.getLon(), 3);
        if (response == null) {
            response = Collections.emptyList(); // no match or no backend service
        }
        Iterator<Address> i = response.iterator();
        Address ret = null;
        // Keeps the first result with a locality. If none has one, ret ends as the last result. A
        // null or empty list leaves ret null, and a blank Address is wrapped instead.
        while (i.hasNext()) {
	    ret = i.next();
	    if (ret.getLocality() == null) {
		continue;
	    } else {
		if (CoreLog.canLogV()) {
		    CoreLog.v("[AndroidAddressFetcher] fetched a new position :) :+ " + ret.getLocality());
		}
		break;
	    }
	}

        return new AndroidAddress(coord, (ret==null) ? new Address(Locale.getDefault()) : ret);
    }

    @Override
    public IAddress[] loadCoordCandidatesToFreeQuery(String queryString) throws IOException {
        return loadCoordCandidatesToFreeQuery(queryString, MAX_RESULTS);
    }

    private IAddress[] loadCoordCandidatesToFreeQuery(String queryString, int resultCount) throws IOException {
        List<Address> results = geocoder.getFromLocationName(queryString, resultCount);
        if (results == null) {
            results = Collections.emptyList(); // no match or no backend service
        }
        // The array is sized to the result list, and the loop stops at whichever of the array or
        // the iterator runs out first. No results give an empty array.
        AndroidAddress[] ret = new AndroidAddress[results.size()];
	Iterator<Address> it = results.iterator();
        for (int i = 0; i < ret.length && it.hasNext() ; i++) {
	    Address currentAdd = it.next();
            ret[i] = new AndroidAddress(currentAdd, new Coord(currentAdd.getLatitude(), currentAdd.getLongitude(), 0.0f));
        }
        return ret;
    }

    @Override
    public IAddress loadCoordToAddress(IAddress templateAddress) throws IOException {
        IAddress[] candidates = loadCoordCandidatesToAddress(templateAddress, 1);
        // Asks for a single candidate and returns null when nothing is found.
        return (candidates == null || candidates.length <= 0) ? null : candidates[0];
    }

    @Override
    public IAddress[] loadCoordCandidatesToAddress(IAddress templateAddress) throws IOException {
        return loadCoordCandidatesToAddress(templateAddress, MAX_RESULTS);
    }

    public IAddress[] loadCoordCandidatesToAddress(IAddress templateAddress, int resultCount) throws IOException {
        // building query string
	StringBuilder queryString = new StringBuilder();
        // Zip code, city and address line are joined in that order, skipping null or empty parts.
        // Zip "12345", no city and line "Main St 1" give "12345,Main St 1".
        append(queryString, templateAddress.getZipCode());
        append(queryString, templateAddress.getCityName());
        append(queryString, templateAddress.getAddressLine());
        return loadCoordCandidatesToFreeQuery(queryString.toString(), resultCount);
    }

    private void append(StringBuilder queryString, String tmp) {
	if (nullOrEmpty(tmp)) {
	    return;
	}
	// A comma goes in only between parts, never before the first one.
	if (queryString.length() > 0) {
	    queryString.append(',');
	}
	queryString.append(tmp);
    }

    private boolean nullOrEmpty(String s) {
	return (s == null || s.equals(""));
    }

    /**
     * Test whether Google maps exists
     * @param context the android context
     * @return true if the maps api is available
     */
    public static boolean isAvailable(Context context) {
        // Maps support is detected by whether the MapActivity class can be loaded, without
        // instantiating anything.
        try {
            Class.forName("com.google.android.maps.MapActivity");
            return true;
        } catch (ClassNotFoundException notFound) {
            return false; // no maps :(
        }
    }
}
