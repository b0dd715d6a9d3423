package com.valtevo.trax.shared.json;

/** A JSON text that could not be parsed, or a missing or mistyped value. */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
