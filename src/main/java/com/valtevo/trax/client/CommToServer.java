/*
 * The connection to the tracking servers (stubs/server/PROTOCOL.md, E11). The lookup host (URL
 * key 16, on DefaultOptions.LOOKUP_PORT unless the key holds a whole address) names the tracking
 * URLs; an exchange posts the user name and position to the first tracking URL that answers and
 * returns the reply. When none answers, the URLs are looked up again on the next exchange.
 */
package com.valtevo.trax.client;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.InfoCollector;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

public class CommToServer {

    private final IHttpRequestor requestor;

    private String[] trackingURLs;

    public CommToServer(IHttpRequestor requestor) {
        this.requestor = requestor;
    }

    /** null until the lookup has answered */
    public synchronized String[] getTrackingURLs() {
        return trackingURLs;
    }

    /**
     * Sends the user name (null for a new user) and the position (null if none yet, then the
     * server keeps the last one) and returns the server's reply.
     */
    public JSONObject exchange(String userName, Coord position, float accuracy) throws IOException, JSONException {
        String[] urls = getTrackingURLs();
        if (urls == null) urls = lookup();
        StringBuffer body = new StringBuffer();
        if (userName != null) body.append("traxUsername=").append(Util.urlEncode(userName));
        if (position != null) {
            body.append(body.length() > 0 ? "&" : "").append("lat=").append(position.getLat())
                    .append("&lon=").append(position.getLon()).append("&accuracy=").append(accuracy);
        }
        IOException failure = new IOException("no tracking URL");
        for (int i = 0; i < urls.length; i++) {
            try {
                byte[] reply = requestor.httpRequestRawPOST(urls[i], body.toString().getBytes("UTF-8"));
                return new JSONObject(new String(reply, "UTF-8"));
            } catch (IOException e) {
                failure = e;
            }
        }
        synchronized (this) {
            trackingURLs = null;
        }
        throw failure;
    }

    private String[] lookup() throws IOException, JSONException {
        String host = StringProvider.instance().getURL((byte) 16);
        String base = host.indexOf("://") >= 0 ? host
                : (DefaultOptions.USE_HTTPS ? "https://" : "http://") + host + ":" + DefaultOptions.LOOKUP_PORT;
        InfoCollector.LOOKUP_SERVER = base;
        String[] lines = requestor.httpRequestGET(base + "/trax/lookup");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        JSONObject reply = new JSONObject(text.toString());
        if (!reply.getBoolean("resp-succ")) throw new IOException(reply.optString("resp-err", "lookup failed"));
        JSONArray array = reply.getJSONArray("trackingUrls");
        String[] urls = new String[array.length()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = array.getString(i);
        }
        synchronized (this) {
            trackingURLs = urls;
        }
        return urls;
    }
}
