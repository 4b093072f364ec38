package com.torletro.util.permission;

/**
 * Hears how a permission request ended.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    /** neverAskAgain: the user refused for good, so only the app's settings can grant it now. */
    void onPermissionDenied(boolean neverAskAgain);
}
