package com.torletro.util;

import android.content.Context;

public class FontScaleUtils {
    /** The user's font scale, 1.0 by default. */
    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }
}
