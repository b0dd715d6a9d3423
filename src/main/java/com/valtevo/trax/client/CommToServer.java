/*
 * The connection to the tracking servers, whose URLs come from the lookup host. The connection
 * itself comes with the push-connection issue ([B5]); until then it knows no tracking URLs.
 */
package com.valtevo.trax.client;

public class CommToServer {

    private String[] trackingURLs;

    /** the tracking servers' URLs, null before the lookup */
    public String[] getTrackingURLs() {
        return trackingURLs;
    }
}
