package com.torletro.wonton;

/** The places of native ads: the home page, the video browser and the music list. */
public enum NativeAdSlot {
	MAIN, VIDEO, MUSIC
}
