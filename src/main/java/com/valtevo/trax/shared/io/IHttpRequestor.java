package com.valtevo.trax.shared.io;

import java.io.IOException;

/** Plain HTTP transport. */
public interface IHttpRequestor {

    /**
     * The reply body as lines without their line breaks, never null; an HTTP error status throws
     * HttpResponseException.
     */
    String[] httpRequestGET(String url) throws IOException;

    /** Posts the body form-encoded and returns the raw reply body. */
    byte[] httpRequestRawPOST(String url, byte[] body) throws IOException;
}
