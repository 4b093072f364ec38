package com.torletro.wonton;

import android.os.Build;

/**
 * Whether this device is one the app supports.
 */
public class DeviceCheck {
	/** The platform versions the app supports: KitKat (its manifest's minSdkVersion) on. */
	public static boolean checkList() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
