package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A web page on its own screen: the extra "openwebpage" picks it, 103 the user guide and 105
 * the open source notices (both in the assets).
 */
public class PureWebView extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		int page = getIntent().getIntExtra("openwebpage", 103);
		webView.loadUrl(page == 105 ? "file:///android_asset/opensource.html" : "file:///android_asset/userguide.html");
	}
}
