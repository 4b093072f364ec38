package com.torletro.async;

/**
 * The answer of an asynchronous call: onSuccess with its result, or onError with what failed.
 * Override what is needed.
 */
public class CallbackAdapter {
	public void onError(Object obj) {}

	public void onSuccess(Object obj) {}
}
