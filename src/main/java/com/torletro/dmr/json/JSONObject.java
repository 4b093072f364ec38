package com.torletro.dmr.json;

import java.util.Collection;
import java.util.Map;

/**
 * A JSON object over Android's org.json, with this package's checked JSONException; Maps and
 * Collections are stored as JSON objects and arrays.
 */
public class JSONObject {

    private final org.json.JSONObject obj = new org.json.JSONObject();

    public JSONObject() {
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            obj.put(key, (value instanceof Map || value instanceof Collection) ? org.json.JSONObject.wrap(value) : value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    /** The string as a JSON string literal; null gives "". */
    public static String quote(String value) {
        return org.json.JSONObject.quote(value);
    }

    @Override
    public String toString() {
        return obj.toString();
    }
}
