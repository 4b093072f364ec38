package com.torletro.wonton;

import android.content.Context;

/**
 * Stand-in for the remote ad configuration, which cannot be had: it configures no ads. No ad
 * network is shown, no native ad has a place or a period, no interstitial is triggered, and no
 * DTS purchase is offered.
 */
public class AdConfigManager {
	private static AdConfigManager sInstance = null;

	public static synchronized AdConfigManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AdConfigManager();
		return sInstance;
	}

	public boolean isAdMobIsShown() {
		return false;
	}

	public boolean isEnableDTSIAP() {
		return false;
	}

	public boolean isIAPAdClose() {
		return false;
	}

	/** The ad variation; "" for none (not "Interstitial"). */
	public String getAdVariation() {
		return "";
	}

	public int getTriggerAdFiles() {
		return 0;
	}

	/** Minutes. */
	public int getTriggerAdDuration() {
		return 0;
	}

	/** Seconds. */
	public int getNativeAdPeriod() {
		return 0;
	}

	/** The native ad unit of a network for a slot; "" for none. */
	public String getNativeAdId(AdNetwork network, NativeAdSlot slot) {
		return "";
	}

	/** The music list's row for a native ad; 0 for none. */
	public int getNativeAdMusicPos() {
		return 0;
	}
}
