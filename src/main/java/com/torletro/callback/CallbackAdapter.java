package com.torletro.callback;

/**
 * The answer of an asynchronous call (async.CallbackAdapter) under the names the cache and
 * download code use: onFailure is its onError.
 */
public class CallbackAdapter extends com.torletro.async.CallbackAdapter {
	@Override
	public void onError(Object obj) {
		onFailure(obj);
	}

	public void onFailure(Object obj) {}
}
