/*
 * Holds one media entry for the browser, filled either with fixed defaults or by parsing a JSON
 * object string. Each JSON field is read through a lenient helper that swallows lookup errors, so
 * missing keys do not abort parsing of the rest.
 */
package com.torletro.browser;

import com.torletro.core.MediaLocation;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem {
	public int mediaId;
	public String title;
	public String thumbPath;
	public String filePath;
	public MediaLocation mediaSource;
	public int estimatedSize;
	public boolean transcodingByPdvd;
	public int childCount;
	public String duration;
	public boolean initialized;

    public MediaItem() {
		mediaId = -1;
		title = "";
		thumbPath = "";
		filePath = "";
		mediaSource = null;
		estimatedSize = 0;
		transcodingByPdvd = false;
		childCount = 0;
		duration = "";
    	initialized = true;
    }
    
    /**
     * Starts from the same defaults as the no-argument constructor but with initialized false;
     * mediaId is not read from the JSON and stays -1.
     */
    public MediaItem(String json) {
		mediaId = -1;
		title = "";
		thumbPath = "";
    	filePath = "";
    	mediaSource = null;
		estimatedSize = 0;
		transcodingByPdvd = false;
		childCount = 0;
		duration = "";
		initialized = false;
        
        // A malformed string fails at new JSONObject before any field is assigned, so the object
        // keeps every default and the stack trace is only printed.
        try {
            JSONObject jsonValue = new JSONObject(json);
            
            this.title = optString(jsonValue, "title");
            this.thumbPath = optString(jsonValue, "thumbPath");
            this.filePath = optString(jsonValue, "filePath");
            this.mediaSource = MediaLocation.fromString(optString(jsonValue, "mediaSource"));
            this.estimatedSize = optInt(jsonValue, "estimatedSize");
            this.transcodingByPdvd = optBoolean(jsonValue, "isTranscodingByPDVDDMS");
            this.childCount = optInt(jsonValue, "childCount");
            this.duration = optString(jsonValue, "duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty string, when the key is absent, so a missing title or path
     * overwrites the "" default with null.
     */
    private static String optString(JSONObject jsonValue, String key) {
    	String retValue = null;
        try {
            retValue = jsonValue.getString(key);
        } catch (JSONException e) {
        }
        
        return retValue;
    }

    /**
     * Yields 0 for a missing or non-integer value, matching the field default.
     */
    private static int optInt(JSONObject jsonValue, String key) {
        int retValue = 0;
        try {
        	retValue = jsonValue.getInt(key);
        } catch (JSONException e) {
        }
        
        return retValue;
    }

    private static boolean optBoolean(JSONObject jsonValue, String key) {
        boolean retValue = false;
        try {
        	retValue = jsonValue.getBoolean(key);
        } catch (JSONException e) {
        }
        
        return retValue;
    }
}
