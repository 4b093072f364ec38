package com.torletro.wonton;

/**
 * Playback formats that some devices need: forced low quality, or a boost for RTSP streams.
 */
public enum PlaybackFormats {
	FORCED_LOW_QUALITY_FIRST, FORCED_LOW_QUALITY_SECOND, BOOST_RTSP_FIRST, BOOST_RTSP_SECOND, BOOST_RTSP_THIRD;

	/** The format this device needs; null when it needs none. */
	public static PlaybackFormats getCurrent() {
		return null;
	}
}
