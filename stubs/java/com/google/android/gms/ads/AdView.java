package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's banner view (no ad service is used): it stays empty,
 * and every load fails with ERROR_CODE_NO_FILL.
 */
public class AdView extends FrameLayout {
	private AdListener mListener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		mListener = null;
	}
}
