package com.torletro.huf4android;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.AdConfigManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The host's core ("HUFPALCORE", the Android twin of huf4win32.HufCore): the device, the
 * features this build has, the screen, and the page's HTTP requests, answered through
 * huf.pal._httpCallback(id, status, body).
 */
public class HufPalCore
{
	private static final String TAG = "HufPalCore";
	private static final int TIMEOUT_HTTPCONNECTION = 30000; // milliseconds
	private static final int TIMEOUT_SOCKET = 30000; // milliseconds

	private final HufHost mHost;

	public HufPalCore(HufHost host)
	{
		mHost = host;
	}

	public String getDeviceID()
	{
		return Settings.Secure.getString(mHost.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public int getOSVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/** The media server, renderer and control point are there when the host registered them. */
	public boolean isEnabledDMS()
	{
		return mHost.getJavaScriptInterface("HUFUPNPDMS") != null;
	}

	public boolean isEnabledDMR()
	{
		return mHost.getJavaScriptInterface("HUFUPNPDMR") != null;
	}

	public boolean isEnabledDMC()
	{
		return mHost.getJavaScriptInterface("HUFUPNPDMC") != null;
	}

	public boolean isEnableCLCloud()
	{
		return App.isConfigEnabled(R.bool.CONFIG_ENABLE_CLCLOUD);
	}

	/** The DTS purchase is offered when the ad configuration enables it. */
	public boolean isEnabledDTSPurchase()
	{
		return AdConfigManager.getInstance(mHost.getApplicationContext()).isEnableDTSIAP();
	}

	public boolean isResumeVideoFromHome()
	{
		return App.isConfigEnabled(R.bool.CONFIG_RESUME_VIDEO_FROM_HOME);
	}

	/** A device without a touch screen moves a highlight through the browsers. */
	public boolean needsBrowseHighlight()
	{
		return mHost.getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
	}

	/** The frame the host's content gets. */
	public Point getDisplaySize()
	{
		Point size = new Point();
		mHost.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/** The whole window, the system bars included. */
	public Point getWindowSize()
	{
		Point size = new Point();
		mHost.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}

	/**
	 * Sends the page's request on its own thread: a POST with postBody (of postContentType when
	 * given), else a GET; jsonHeaders are more headers as a JSON object. Status 500 and an empty
	 * body when the server could not be reached.
	 */
	public void sendXmlHttpRequest(final Integer id, String url, String method, String postContentType,
			String postBody, String jsonHeaders)
	{
		final HttpUriRequest request;
		if (method.equalsIgnoreCase("post")) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(postBody, "UTF-8"));
			if (postContentType.length() > 0)
				post.addHeader("Content-Type", postContentType);
			request = post;
		} else {
			request = new HttpGet(url);
		}
		try {
			JSONObject headers = new JSONObject(jsonHeaders);
			for (Iterator<String> it = headers.keys(); it.hasNext();) {
				String key = it.next();
				request.addHeader(key, headers.getString(key));
			}
		} catch (Exception e) {
			// No headers
		}
		new Thread(new Runnable() {
			public void run() {
				String status = "500", body = "";
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_HTTPCONNECTION);
				HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
				DefaultHttpClient client = new DefaultHttpClient(params);
				try {
					HttpResponse response = client.execute(request);
					status = String.valueOf(response.getStatusLine().getStatusCode());
					body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					Log.e(TAG, "sendXmlHttpRequest " + request.getURI(), e);
				} finally {
					client.getConnectionManager().shutdown();
				}
				mHost.CallJSFunction("huf.pal._httpCallback", new String[] { String.valueOf(id), status, body });
			}
		}, "HufPalCore http").start();
	}
}
