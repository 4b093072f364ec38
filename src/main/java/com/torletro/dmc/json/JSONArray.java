package com.torletro.dmc.json;

import java.util.Collection;
import java.util.Map;

/**
 * A JSON array over Android's org.json. Maps and collections put into it are written as JSON
 * objects and arrays, not as their toString text.
 */
public class JSONArray {

	final org.json.JSONArray mArray;

	public JSONArray() {
		mArray = new org.json.JSONArray();
	}

	/**
	 * @throws JSONException if the text is not a JSON array.
	 */
	public JSONArray(String source) throws JSONException {
		try {
			mArray = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int length() {
		return mArray.length();
	}

	/**
	 * Values come back as parsed: String, Integer, Long, Double, Boolean or JSONObject.NULL.
	 */
	public Object get(int index) throws JSONException {
		try {
			return mArray.get(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray put(Object value) {
		mArray.put(toJSONValue(value));
		return this;
	}

	@Override
	public String toString() {
		return mArray.toString();
	}

	/**
	 * Converts this package's objects, maps and collections (also nested) to org.json values.
	 */
	static Object toJSONValue(Object value) {
		if (value instanceof JSONArray)
			return ((JSONArray) value).mArray;
		if (value instanceof JSONObject)
			return ((JSONObject) value).mObject;
		if (value instanceof Map) {
			org.json.JSONObject obj = new org.json.JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				try {
					obj.put(String.valueOf(e.getKey()), toJSONValue(e.getValue()));
				} catch (org.json.JSONException ex) {
					// Only a NaN or infinite number is refused; it is left out.
				}
			}
			return obj;
		}
		if (value instanceof Collection) {
			org.json.JSONArray arr = new org.json.JSONArray();
			for (Object o : (Collection<?>) value)
				arr.put(toJSONValue(o));
			return arr;
		}
		return org.json.JSONObject.wrap(value);
	}
}
