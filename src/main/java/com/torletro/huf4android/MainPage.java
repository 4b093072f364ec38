package com.torletro.huf4android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf.IHufJS;
import com.torletro.network.kernel.UPnPNetworkWrapper;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * The launcher activity: the main page in the web view, under the native page containers.
 */
public class MainPage extends HufHost
{
	private UPnPDMCWrapper mDMCWrapper = null;
	private UPnPDMRWrapper mDMRWrapper = null;
	private UPnPDMSWrapper mDMS = null;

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
		mDMCWrapper = new UPnPDMCWrapper(hufJS);
		hufJS.addJavascriptInterface(mDMCWrapper, "HUFUPNPDMC");
		hufJS.addJavascriptInterface(new UPnPNetworkWrapper(this), "HUFUPNPNETWORK");
		mDMRWrapper = new UPnPDMRWrapper(hufJS);
		hufJS.addJavascriptInterface(mDMRWrapper, "HUFUPNPDMR");
		mDMS = new UPnPDMSWrapper(hufJS);
		hufJS.addJavascriptInterface(mDMS, "HUFUPNPDMS");
	}

	@Override
	protected void onDestroy()
	{
		// The renderer's engine is static: stop it with the activity and drop its Wi-Fi observer.
		if (mDMRWrapper != null) {
			if (!"\"Stopped\"".equals(mDMRWrapper.callNativeUPnPMethod("getDMRState", "[]")))
				mDMRWrapper.callNativeUPnPMethod("stopDMR", "[]");
			mDMRWrapper.callNativeUPnPMethod("uninit", "[]");
		}
		// Discovery's sockets, threads and callback server go with the page.
		if (mDMCWrapper != null)
			mDMCWrapper.callNativeUPnPMethod("stopDiscovery", "[]");
		// Stops the media server, its SSDP advertising and its network receiver with the page.
		if (mDMS != null) {
			mDMS.callNativeUPnPMethod("stopDMS", "[]");
			mDMS.callNativeUPnPMethod("uninit", "[]");
		}
		super.onDestroy();
	}

	@Override
	protected void LoadPage(WebView webview)
	{
		webview.loadUrl("file:///android_asset/MainPage.html");
	}
}
