package com.torletro.extension;

import com.torletro.huf4android.HufHost;

/**
 * Stand-in for the in-app purchase host of the browser pages (a billing service, which cannot be
 * had): nothing is ever purchased, and a refresh finds nothing paid.
 */
public class IAPHost {
	public IAPHost(HufHost host) {
	}

	public void refreshPurchase(boolean notify) {
	}

	public void release() {
	}
}
