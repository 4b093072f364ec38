package com.torletro.util.permission;

import android.Manifest;
import android.os.Build;

/**
 * A group of runtime permissions the app asks for together.
 */
public enum Permission {
    /** Reading the videos on the device's storage. */
    STORAGE;

    String[] names() {
        return new String[] { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_VIDEO
                : Manifest.permission.READ_EXTERNAL_STORAGE };
    }
}
