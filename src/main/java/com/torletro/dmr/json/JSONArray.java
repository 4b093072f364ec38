package com.torletro.dmr.json;

/**
 * A parsed JSON array over Android's org.json: numbers come back as Integer, Long or Double,
 * true/false as Boolean, text as String.
 */
public class JSONArray {

    private final org.json.JSONArray array;

    public JSONArray(String json) throws JSONException {
        try {
            array = new org.json.JSONArray(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int length() {
        return array.length();
    }

    public Object get(int index) throws JSONException {
        try {
            return array.get(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
