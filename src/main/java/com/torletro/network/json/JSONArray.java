package com.torletro.network.json;

/**
 * A JSON array over Android's org.json, read only.
 */
public class JSONArray {

	private final org.json.JSONArray mArray;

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

	public Object get(int index) throws JSONException {
		try {
			return mArray.get(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
