package com.torletro.async;

/**
 * The answer of an asynchronous call: onSuccess with its result, or onError with what failed.
 * Override what is needed.
 */
public class CallbackAdapter {
	public void onError(Object obj) {
		onFailure(obj);
	}

	/** onError's other name (the side panel's callers use it). */
	public void onFailure(Object obj) {}

	public void onSuccess(Object obj) {}
}
