package com.torletro.dmc.json;

import java.util.Map;

/**
 * A JSON object over Android's org.json. Maps and collections stored in it are written as JSON
 * objects and arrays.
 */
public class JSONObject {

	final org.json.JSONObject mObject;

	public JSONObject() {
		mObject = new org.json.JSONObject();
	}

	public JSONObject(Map<?, ?> map) {
		mObject = (org.json.JSONObject) JSONArray.toJSONValue(map);
	}

	public boolean has(String key) {
		return mObject.has(key);
	}

	public JSONObject put(String key, Object value) throws JSONException {
		try {
			mObject.put(key, JSONArray.toJSONValue(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * Adds value to the array stored under key, creating the array when key is absent.
	 * @throws JSONException if key holds something other than an array.
	 */
	public JSONObject append(String key, Object value) throws JSONException {
		try {
			mObject.append(key, JSONArray.toJSONValue(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	@Override
	public String toString() {
		return mObject.toString();
	}
}
