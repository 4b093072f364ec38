/*
 * MainPage variant whose LoadPage logs, then loads the bundled AutoTest.html asset.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.webkit.WebView;

public class AutoTest extends MainPage
{
	@Override
	protected void LoadPage(WebView webview)
	{
		Log.d("AutoTest", "Loading AutoTest.html");
		webview.loadUrl("file:///android_asset/AutoTest.html");
	}
}
