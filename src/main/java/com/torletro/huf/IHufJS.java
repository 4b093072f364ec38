package com.torletro.huf;

import android.app.Activity;

/**
 * The host of the page: native objects are registered with it under a name the page's script
 * uses, and call back into the page through it. Params, and even the function name, may be null;
 * calls come from any thread.
 */
public interface IHufJS {
	/** Runs func(params...) in the page now. */
	public void CallJSFunction(String func, String[] params);
	/** Queues func(params...) behind the calls already waiting. */
	public void AddJSFunction(String func, String[] params);
	/** Puts func(params...) at the front of the waiting calls. */
	public void InsertJSFunction(String func, String[] params);
	public void addJavascriptInterface(Object obj, String name);
	public Activity getActivity();
}
