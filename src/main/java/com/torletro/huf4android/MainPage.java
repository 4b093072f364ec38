package com.torletro.huf4android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf.IHufJS;
import com.torletro.layout.LayoutManager;
import com.torletro.network.kernel.UPnPNetworkWrapper;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.audioplayer.AudioPlayer;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.downloader.DownloadManager;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;
import com.torletro.spark.powercinema.kernel.SysUtil;
import com.torletro.spark.update.Update;
import com.torletro.widget.WebDialogBridge;
import com.torletro.wonton.PipeManager;

/**
 * The launcher activity: the main page in the web view, under the native page containers.
 */
public class MainPage extends HufHost
{
	private UPnPDMCWrapper mDMC = null;
	private UPnPDMRWrapper mDMR = null;
	private UPnPDMSWrapper mDMS = null;
	private DeviceBrowsePlugin mDeviceBrowsePlugin = null;
	private SysUtil mSysUtil = null;
	private AudioPlayer mAudioPlayer = null;
	private DownloadManager mDownloadManager = null;
	private LayoutManager mLayoutManager = null;
	private WebDialogBridge mDialogBridge = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentLayout();
		// The native pages: the photo player draws on its own surface, which its controller places.
		SurfaceView photoView = new SurfaceView(this);
		PhotoPlayer photoPlayer = new PhotoPlayer(this, photoView, this);
		addJavascriptInterface(photoPlayer, "HUFPHOTOPLAYER");
		mLayoutManager = LayoutManager.getInstance(this);
		mLayoutManager.setup(photoPlayer, photoView);
		addJavascriptInterface(mLayoutManager, "HUFLAYOUTMANAGER");
	}

	/** The activity layout, with the web view under the native page containers. */
	private void setContentLayout()
	{
		setContentView(R.layout.activity_main);
		((ViewGroup) findViewById(R.id.webViewContainer)).addView(mWebRuntime,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** The pages handle rotation themselves: they move their views into the new layout. */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mLayoutManager.preConfigChanged();
		((ViewGroup) mWebRuntime.getParent()).removeView(mWebRuntime);
		setContentLayout();
		mLayoutManager.postConfigChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mLayoutManager.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mLayoutManager.onResume();
	}

	@Override
	protected void RegisterNativeObjects(IHufJS hufJS)
	{
		super.RegisterNativeObjects(hufJS);
		mDMC = new UPnPDMCWrapper(hufJS);
		hufJS.addJavascriptInterface(mDMC, "HUFUPNPDMC");
		hufJS.addJavascriptInterface(new UPnPNetworkWrapper(this), "HUFUPNPNETWORK");
		mDMR = new UPnPDMRWrapper(hufJS);
		hufJS.addJavascriptInterface(mDMR, "HUFUPNPDMR");
		mDMS = new UPnPDMSWrapper(hufJS);
		hufJS.addJavascriptInterface(mDMS, "HUFUPNPDMS");
		// The media library's plug-ins (page glue: js/spark.js)
		CLDirectoryLibrary.initGlobalCLDirectoryLibrary(getApplicationContext(), false);
		try {
			mDeviceBrowsePlugin = new DeviceBrowsePlugin(this, hufJS);
			mDeviceBrowsePlugin.OnCreate(hufJS);
			hufJS.addJavascriptInterface(mDeviceBrowsePlugin, "HUFPALDEVICEBROWSE");
		} catch (CLDLException e) {
			Log.e("MainPage", "DeviceBrowsePlugin", e);
		}
		mSysUtil = new SysUtil(this, hufJS);
		hufJS.addJavascriptInterface(mSysUtil, "HUFPALSYSUTIL");
		mAudioPlayer = new AudioPlayer(this, hufJS);
		hufJS.addJavascriptInterface(mAudioPlayer, "HUFPALAUDIOPLAYER");
		mDownloadManager = new DownloadManager(this, hufJS);
		hufJS.addJavascriptInterface(mDownloadManager, "HUFPALDOWNLOADMANAGER");
		hufJS.addJavascriptInterface(new Update(this, hufJS), "HUFPALUPDATE");
		mDialogBridge = new WebDialogBridge(this);
		hufJS.addJavascriptInterface(mDialogBridge, "HUFPALWIDGET");
		// The pipes to the video player, as the video player registers them (glue: js/dmr.js).
		hufJS.addJavascriptInterface(new PipeManager(hufJS), "HUFPIPEMANAGER");
		hufJS.addJavascriptInterface(new VideoPipeController(), "HUFPIPECONTROLLER");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100)
			mSysUtil.invokeOnCameraFinishCallback();
		else if (requestCode == 102)
			mSysUtil.onWifiSettingsResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		mLayoutManager.release();
		// The renderer's engine is static: stop it with the activity and drop its Wi-Fi observer.
		if (mDMR != null) {
			if (!"\"Stopped\"".equals(mDMR.callNativeUPnPMethod("getDMRState", "[]")))
				mDMR.callNativeUPnPMethod("stopDMR", "[]");
			mDMR.callNativeUPnPMethod("uninit", "[]");
		}
		// Discovery's sockets, threads and callback server go with the page.
		if (mDMC != null)
			mDMC.callNativeUPnPMethod("stopDiscovery", "[]");
		// Stops the media server, its SSDP advertising and its network receiver with the page.
		if (mDMS != null) {
			mDMS.callNativeUPnPMethod("stopDMS", "[]");
			mDMS.callNativeUPnPMethod("uninit", "[]");
		}
		// The audio player stops with the page: its timer, wake lock and player go.
		mAudioPlayer.finalize();
		mAudioPlayer.unReg();
		if (mDeviceBrowsePlugin != null)
			mDeviceBrowsePlugin.uninitDevice(getApplicationContext());
		mSysUtil.uninit();
		mDownloadManager.uinit();
		mDialogBridge.release();
		super.onDestroy();
	}

	@Override
	protected void LoadPage(WebView webview)
	{
		webview.loadUrl("file:///android_asset/MainPage.html");
	}
}
