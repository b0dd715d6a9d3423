/*
 * An IOException that also keeps the HTTP status code, so catching IOException catches it too; a
 * 503 reply reads "HTTP 503: " plus the reason phrase.
 */
package com.valtevo.trax.shared.io;

import java.io.IOException;

/** An HTTP reply with an error status. */
public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
