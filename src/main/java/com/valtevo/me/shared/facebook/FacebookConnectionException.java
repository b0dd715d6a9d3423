/*
 * A social request that the server refused (not logged in to Facebook, too far away to check in,
 * ...), as opposed to a network failure. The error code is the one ISocialErrorNotifier takes.
 */
package com.valtevo.me.shared.facebook;

public class FacebookConnectionException extends Exception {

    private final byte errorCode;

    public FacebookConnectionException(byte errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public byte getErrorCode() {
        return errorCode;
    }
}
