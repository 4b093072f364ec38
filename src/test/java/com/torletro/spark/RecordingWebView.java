package com.torletro.spark;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's web view, keeping every script the page is given (on the main thread), not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public static final List<String> scripts = new ArrayList<String>();

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		super.evaluateJavascript(script, callback);
	}
}
