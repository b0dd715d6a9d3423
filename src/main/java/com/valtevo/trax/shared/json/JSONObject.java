/*
 * A JSON object: hands on to the platform's org.json and turns its unchecked-looking failures into
 * this package's checked JSONException.
 */
package com.valtevo.trax.shared.json;

public class JSONObject {

    private final org.json.JSONObject o;

    /**
     * Keeps a reference to the given object without copying it; the getters below use this
     * constructor to wrap nested values.
     */
    JSONObject(org.json.JSONObject o) {
        this.o = o;
    }

    /**
     * Text that does not parse, or that is not a JSON object, throws JSONException.
     */
    public JSONObject(String source) throws JSONException {
        try {
            o = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Also true for a key whose value is an explicit JSON null.
     */
    public boolean has(String key) {
        return o.has(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return o.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * org.json converts the value: 3.9 gives 3 and the string "7" gives 7; a missing key or a
     * non-number throws.
     */
    public int getInt(String key) throws JSONException {
        try {
            return o.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return o.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return o.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public double getDouble(String key) throws JSONException {
        try {
            return o.getDouble(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Each call returns a new wrapper sharing the nested org.json object.
     */
    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(o.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(o.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * The opt methods never throw: they return the fallback when the key is missing or the value
     * cannot be converted.
     */
    public int optInt(String key, int fallback) {
        return o.optInt(key, fallback);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return o.optBoolean(key, fallback);
    }

    public String optString(String key, String fallback) {
        // isNull is true for both a missing key and a JSON null, so {"resp-err":null} returns the
        // fallback instead of whatever optString makes of null; a number such as 5 comes back as
        // "5".
        return o.has(key) && !o.isNull(key) ? o.optString(key) : fallback;
    }

    @Override
    public String toString() {
        // Gives the compact JSON text of the wrapped object.
        return o.toString();
    }
}
