/*
 * A JSON array: hands on to the platform's org.json, failures as the checked JSONException.
 */
package com.valtevo.trax.shared.json;

/**
 * Every typed getter turns org.json's unchecked JSONException into the checked one, keeping only
 * the message, not the cause.
 */
public class JSONArray {

    private final org.json.JSONArray a;

    /**
     * Wraps the given array itself, without copying it, so changes to either one show in both.
     */
    JSONArray(org.json.JSONArray a) {
        this.a = a;
    }

    /**
     * Malformed text, or text that is not an array, throws.
     */
    public JSONArray(String source) throws JSONException {
        try {
            a = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int length() {
        return a.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            // Each call returns a new wrapper around the same nested org.json object.
            return new JSONObject(a.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(int index) throws JSONException {
        try {
            return a.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * org.json converts numbers and numeric strings; an index out of range throws JSONException
     * rather than an index exception.
     */
    public long getLong(int index) throws JSONException {
        try {
            return a.getLong(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        try {
            return new JSONArray(a.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
