package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request (no ad service is used). No ad is ever
 * filled: a load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
