package com.torletro.wonton;

import android.os.Build;

/**
 * The devices that need their own handling, told apart by Build.MODEL.
 */
public enum DeviceProfile {
	htcFlyer("HTC Flyer P512"),
	htcFlyer_wifi("HTC Flyer P510e"),
	htcSensation("HTC Sensation Z710e"),
	htcDesireHD("Desire HD"),
	htcSensationXE("HTC Sensation XE with Beats Audio Z715e"),
	motorolaMilestone("Milestone");

	private final String mModel;

	private DeviceProfile(String model) {
		mModel = model;
	}

	/** The profile of this device, or null for a device with no profile of its own. */
	public static DeviceProfile getThisDeviceProfile() {
		for (DeviceProfile profile : values()) {
			if (profile.mModel.equalsIgnoreCase(Build.MODEL))
				return profile;
		}
		return null;
	}

	/**
	 * Whether the media player leaves out the buffering onInfo events on rtsp streams: they came
	 * with Gingerbread (MEDIA_INFO_BUFFERING_START/END).
	 */
	public static boolean isNotNotifyOnInfoOnRTSP() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	}
}
