/*
 * HTTP over HttpURLConnection with the client's connectivity timeout. GET returns the reply's
 * UTF-8 lines; POST sends the body form-encoded and returns the raw reply. A status outside 2xx
 * throws HttpResponseException.
 */
package com.valtevo.trax.client.android.io;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Holds no state between calls: each request opens its own HttpURLConnection and disconnects it in
 * a finally block, whether the request succeeds or throws.
 */
public class AndroidHttpRequestor2 implements IHttpRequestor {

    public AndroidHttpRequestor2() {
    }

    public String[] httpRequestGET(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            // replyStream checks the status before any byte is read, so an error reply never
            // reaches the reader; readLine strips \n, \r or \r\n, and an empty body gives an empty
            // array rather than null.
            BufferedReader r = new BufferedReader(new InputStreamReader(replyStream(c), "UTF-8"));
            ArrayList<String> lines = new ArrayList<String>();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                lines.add(line);
            }
            return lines.toArray(new String[lines.size()]);
        } finally {
            c.disconnect();
        }
    }

    public byte[] httpRequestRawPOST(String url, byte[] body) throws IOException {
        HttpURLConnection c = open(url);
        try {
            // setDoOutput and the method must be set before getOutputStream is called;
            // fixed-length mode sends Content-Length as body.length and streams the body without
            // buffering it, and a null body throws NullPointerException here.
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            out.write(body);
            // Closing the stream completes the request body before replyStream asks for the
            // response code.
            out.close();
            InputStream in = replyStream(c);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 only at the end of the reply, so the body is copied in chunks of up
            // to 4096 bytes until then.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                reply.write(buf, 0, n);
            }
            return reply.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds; the connect timeout applies to opening the connection
        // and the read timeout to each blocking read, and either one surfaces to callers as an
        // IOException.
        c.setConnectTimeout(DefaultOptions.CONNECTIVITY_TIMEOUT);
        c.setReadTimeout(DefaultOptions.CONNECTIVITY_TIMEOUT);
        return c;
    }

    private static InputStream replyStream(HttpURLConnection c) throws IOException {
        // getResponseCode sends the request if it has not gone yet; a 304 or 404 reply, for
        // example, throws with the server's reason phrase.
        int status = c.getResponseCode();
        if (status < 200 || status > 299) {
            throw new HttpResponseException(status, c.getResponseMessage());
        }
        return c.getInputStream();
    }
}
