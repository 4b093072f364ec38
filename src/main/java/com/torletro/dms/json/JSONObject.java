package com.torletro.dms.json;

/**
 * A JSON object over Android's org.json. Maps and collections put in it are written as JSON
 * objects and arrays, and errors come as this package's checked JSONException.
 */
public class JSONObject
{
	private final org.json.JSONObject mObject = new org.json.JSONObject();

	public JSONObject put(String name, Object value) throws JSONException
	{
		try {
			mObject.put(name, org.json.JSONObject.wrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * Adds value to the array under name, making the array when name is new.
	 */
	public JSONObject append(String name, Object value) throws JSONException
	{
		try {
			mObject.append(name, org.json.JSONObject.wrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * The JSON string literal of text; null gives "".
	 */
	public static String quote(String text)
	{
		return org.json.JSONObject.quote(text);
	}

	@Override
	public String toString()
	{
		return mObject.toString();
	}
}
