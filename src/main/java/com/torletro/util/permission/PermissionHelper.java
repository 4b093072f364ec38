package com.torletro.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Checks and asks for runtime permissions; the activity hands its onRequestPermissionsResult here.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 108;
    private static PermissionCallback sPending = null;

    public static boolean hasPermission(Permission permission, Context context) {
        for (String name : permission.names()) {
            if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions; callback hears the answer. */
    public static void requestPermissions(Permission[] permissions, PermissionCallback callback, Activity activity) {
        ArrayList<String> names = new ArrayList<String>();
        for (Permission permission : permissions) {
            for (String name : permission.names()) {
                names.add(name);
            }
        }
        sPending = callback;
        activity.requestPermissions(names.toArray(new String[names.size()]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = sPending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        sPending = null;
        if (grantResults.length == 0) {
            callback.onPermissionDenied(false);
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied(!activity.shouldShowRequestPermissionRationale(permissions[i]));
                return;
            }
        }
        callback.onPermissionGranted();
    }
}
