package com.torletro.dms.json;

/**
 * A JSON array parsed by Android's org.json; values keep their JSON types (String, Integer,
 * Boolean, ...).
 */
public class JSONArray
{
	private final org.json.JSONArray mArray;

	public JSONArray(String text) throws JSONException
	{
		try {
			mArray = new org.json.JSONArray(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int length()
	{
		return mArray.length();
	}

	public Object get(int index) throws JSONException
	{
		try {
			return mArray.get(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
