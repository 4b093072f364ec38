/*
 * Parses a pipe id string into an int kept in a static field, so every instance reads and writes
 * the same value. Unparsable input stores -1, which is also the value before any call to set.
 */
package com.torletro.huf4android;

import android.util.Log;

public class VideoPipeController
{
    private final static String TAG = VideoPipeController.class.getSimpleName();

    private static int sVideoPipeId = -1;

    public void setVideoPipeId(String videoPipeId)
    {
        try
        {
            sVideoPipeId = Integer.parseInt(videoPipeId);
        }
        catch (NumberFormatException ex)
        {
            Log.e(TAG, "setVideoPipeId with invalid videoPipeID");
            sVideoPipeId = -1;
        }
        Log.d(TAG, "setVideoPipeId: " + String.valueOf(sVideoPipeId));
    }

    public int getVideoPipeId()
    {
        Log.d(TAG, "getVideoPipeId: " + String.valueOf(sVideoPipeId));
        return sVideoPipeId;
    }
}
