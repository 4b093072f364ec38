/*
 * Shows a bundled HTML page in a transparent web view that fills a RelativeLayout. A PipeManager
 * bound to the same IHufJS is reachable from page script as HUFPIPEMANAGER. The pipeId extra from
 * the launching intent is passed to setPageParam, and the SurfaceHolder callbacks only log.
 */
package com.torletro.huf4android;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torletro.huf.IHufJS;
import com.torletro.wonton.PipeManager;

public class DataReceiverExp extends HufHost implements SurfaceHolder.Callback 
{
	protected final String TAG = DataReceiverExp.class.getSimpleName();
	protected RelativeLayout mLayout = null;
	
	protected void RegisterNativeObjects(IHufJS hufJS){	
		super.RegisterNativeObjects(hufJS);
		hufJS.addJavascriptInterface(new PipeManager(hufJS), "HUFPIPEMANAGER");
	}
	
	protected void LoadPage(WebView webview){
		webview.loadUrl("file:///android_asset/DataReceiverExp.html");
	}
	
	/**
	 * The launching intent must carry extras holding a String pipeId, or the lookup or cast fails.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mLayout = new RelativeLayout(this);
	    setContentView(mLayout);	    
    	mWebRuntime.setBackgroundColor(Color.TRANSPARENT);
    	mLayout.addView(mWebRuntime, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	//Retrieve pipe id
    	String pipeId = (String)getIntent().getExtras().get("pipeId");
    	//pass pipe id into webruntime
    	setPageParam(pipeId);

	}
	
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
		Log.v(TAG, ">>>surface changed");
	}
	
	public void surfaceCreated(SurfaceHolder holder) 
	{ 
		Log.v(TAG, ">>>surface created");
	
	}
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.v(TAG, ">>>surface destroyed");
	}
	
	
}
