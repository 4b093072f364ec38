package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad size (no ad service is used).
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
