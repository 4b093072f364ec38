package com.torletro.wonton;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings kept about the media servers at home: whether one visited is cached, so that
 * browsing home media opens its list again.
 */
public final class MediaServerSettings {
    private final SharedPreferences prefs;

    private MediaServerSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("MediaServerSettings", Context.MODE_PRIVATE);
    }

    public static MediaServerSettings getInstance(Context context) {
        return new MediaServerSettings(context);
    }

    public boolean getIsCachedVisitedDMS() {
        return prefs.getBoolean("IsCachedVisitedDMS", false);
    }
}
