/*
 * Sets up the PushPluginController singleton for tests. It points the shared server base at the
 * given URL, recomputes the StringProvider URLs from it, and initialises the controller with a
 * map-backed storage handler and a requestor that records each URL before passing the request to
 * an AndroidHttpRequestor2. The controller is returned unstarted, so callers can seed storage and
 * then call start. The override and the singleton are static, so each call re-points whatever an
 * earlier test set.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** The core as the tests build it: pointed at the stub server, stored in a map, every request's URL recorded. */
public final class CoreFixture {

    public static PushPluginController initCore(String serverBase, final Map<String, byte[]> storage,
            final List<String> requests) {
        DefaultOptions.SERVER_BASE_OVERRIDE = serverBase;
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        final IHttpRequestor http = new AndroidHttpRequestor2();
        PushPluginController ppc = PushPluginController.instance();
        ppc.init(new IStorageHandler() {
            // Ignores the type byte, so one key holds one value across types; an unknown key reads
            // as null.
            public byte[] read(String key, byte type) {
                return storage.get(key);
            }

            public void store(String key, byte[] data, byte type) {
                storage.put(key, data);
            }
        }, new IHttpRequestor() {
            public String[] httpRequestGET(String url) throws IOException {
                // The URL is recorded before the request is sent, so it stays in the list even if
                // the request throws.
                requests.add(url);
                return http.httpRequestGET(url);
            }

            public byte[] httpRequestRawPOST(String url, byte[] body) throws IOException {
                requests.add(url);
                return http.httpRequestRawPOST(url, body);
            }
        }, null, null);
        ppc.setUserName("tester");
        return ppc;
    }
}
