/*
 * Stand-in for the MapABC map SDK's MapActivity (com.mapabc.mapapi): the base class of an
 * activity that shows a MapView. The SDK is not served by any registry; this one needs no key or
 * library and adds nothing to Activity but the abstract isRouteDisplayed.
 */
package com.mapabc.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /**
     * @return whether the activity currently shows a route
     */
    protected abstract boolean isRouteDisplayed();
}
