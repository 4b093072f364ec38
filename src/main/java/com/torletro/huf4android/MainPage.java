package com.torletro.huf4android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.huf.IHufJS;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * The launcher activity: the main page in the web view, under the native page containers.
 */
public class MainPage extends HufHost
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((ViewGroup) findViewById(R.id.webViewContainer)).addView(mWebRuntime,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void RegisterNativeObjects(IHufJS hufJS)
	{
		super.RegisterNativeObjects(hufJS);
		hufJS.addJavascriptInterface(new PalWidget(this), "HUFPALWIDGET");
	}

	@Override
	protected void LoadPage(WebView webview)
	{
		webview.loadUrl("file:///android_asset/MainPage.html");
	}
}
