/*
 * Holds the main and video pipe ids, parsed from strings into static fields so every instance
 * shares them. Input that is not an integer, including null, sets the id to -1, which is also its
 * value before any set.
 */
package com.torletro.huf4android;

import android.util.Log;

public class PipeController {
	private static final String TAG = PipeController.class.getSimpleName();
	private static int sVideoPipeId = -1;
	private static int sMainPipeId = -1;

	public PipeController() {
		super();
	}

    public void setMainPipeId(String mainPipeId) {
		try {
			sMainPipeId = Integer.parseInt(mainPipeId);
		} catch (NumberFormatException e) {
			Log.e(TAG, "setMainPipeId with invalid mainPipeID");
			sMainPipeId = -1;
		}
    	Log.d(TAG, "setVideoPipeId: " + sMainPipeId );
    }
    
    public int getMainPipeId() {
	    Log.d(TAG, "setVideoPipeId: " + sVideoPipeId);
    	return sMainPipeId;
    }
    
    public void setVideoPipeId(String videoPipeId) {
		try {
			sVideoPipeId = Integer.parseInt(videoPipeId);
		} catch (NumberFormatException e) {
			Log.e(TAG, "setVideoPipeId with invalid videoPipeID");
			sVideoPipeId = -1;
		}
    	Log.d(TAG, "setVideoPipeId: " + sVideoPipeId );
    }
    
    public int getVideoPipeId() {
	    Log.d(TAG, "getVideoPipeId: " + sVideoPipeId);
    	return sVideoPipeId;
    }
}
