/*
 * A native object exposed to script that reports device values and performs HTTP requests for page
 * script. OnCreate must run first to store the IHufJS bridge, since test and the request callback
 * both call into it. sendXmlHttpRequest builds a GET or POST from its arguments and a JSON header
 * map, then runs it on a new thread through one shared DefaultHttpClient. The result reaches
 * script through "huf.pal._httpCallback" as the request id, the status and the escaped body.
 */
package com.torletro.huf4win32;

import android.os.Build;

import com.torletro.huf.IHufJS;
import com.torletro.huf.IHufNativeObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class HufCore implements IHufNativeObject
{
	/**
	 * Class attributes
	 */
	IHufJS m_HufJS;
	
	/**
	 * Settings
	 */
	final int TIMEOUT_HTTPCONNECTION = 30000; //milliseconds
	final int TIMEOUT_SOCKET = 30000; //milliseconds
	
	/**
	 * Built once in the constructor with a thread-safe connection manager, so the threads started
	 * by sendXmlHttpRequest can share it. Both timeouts are 30 seconds, http uses port 80 and
	 * https uses 443.
	 */
	DefaultHttpClient httpclient;
		
	public HufCore()
	{
		//Setup http client
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_HTTPCONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
	}
	
	@Override
	public void OnCreate(IHufJS hufjs)
	{
		m_HufJS = hufjs;
	}
	
	public String getDeviceID()
	{
		return "MyWindowsPC";
	}
	
	public int getOSVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Calls "huf.callback" with the single argument "callfromnative", then prints the arguments.
	 * It returns -1 whatever the input.
	 */
	public int test(String text, Integer num, Double db, Boolean bl)
	{
		//Using callback
		String params[]= new String[1];
		params[0] = "callfromnative";
		m_HufJS.CallJSFunction("huf.callback", params);
		//Simple return
		System.out.println("HufCore.text invoke: " + text + "," + num + "," + db + "," + bl);
		return -1;
	}
	
	public void sendXmlHttpRequest(final Integer id, final String url, final String method, final String postContentType, final String postBody, final String jsonHeaders)
	{
		HttpUriRequest request = null;
		HashMap<String, String> headers = new HashMap<String, String>();
		// Reads the header JSON as flat string pairs. On a JSONException the request goes out with
		// the headers added before the error, or with none if the text itself failed to parse.
		try
		{
			JSONObject jsonobj = new JSONObject(jsonHeaders);
			@SuppressWarnings("unchecked")
			Iterator<String> it = jsonobj.keys();
			while(it.hasNext())
			{
				String key = it.next();
				String value = jsonobj.getString(key);
				headers.put(key, value);
			}
		}
		catch (JSONException e) 
		{
			//Do nothing
		}
		
		// Any method other than "post", in any letter case, is sent as a GET, so "PUT" becomes a
		// GET.
		if (method.equalsIgnoreCase("post"))
		{
			HttpPost post = new HttpPost(url);
			try
			{
				post.setEntity(new StringEntity(postBody));
				// An empty postContentType adds no Content-Type header.
				if (postContentType.length() > 0)
					post.addHeader("Content-Type", postContentType);
				request = post;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The extra headers are added after Content-Type, and addHeader appends. A
			// Content-Type key in the JSON therefore becomes a second header and does not replace
			// the first.
			if (headers != null)
			{
				for (HashMap.Entry<String, String> entry : headers.entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					post.addHeader(key, value);
				}
			}
		}
		else
		{
			request = new HttpGet(url);
			for (HashMap.Entry<String, String> entry : headers.entrySet())
				request.addHeader(entry.getKey(), entry.getValue());
		}
		
		// A local Runnable holding the bridge, id, client and request, so the request runs off the
		// calling thread.
		class HufHttpRequest implements Runnable
		{
	        IHufJS m_HufJS;
	        Integer m_id;
			HttpClient m_client;
			HttpUriRequest m_request;
			
			public HufHttpRequest (IHufJS hufjs, Integer id, HttpClient client, HttpUriRequest request)
			{
				m_HufJS = hufjs;
				m_id = id;
				m_client = client;
				m_request = request;
			}
			
			@Override
			public void run()
			{
				// On success it reports the real status code and body. A protocol or I/O failure
				// reports status 500 with an empty body, so script still gets a callback for that
				// id in either failure case.
				try
				{
					HttpResponse httpResponse = m_client.execute(m_request);
					StatusLine statusline = httpResponse.getStatusLine();
					int status_code = statusline.getStatusCode();
					String params[]= new String[3];
					params[0] = m_id + "";
					params[1] = status_code + "";
					// The body text passes through HufHandler.escape before it is handed to script
					// as an argument.
					params[2] = HufHandler.escape(EntityUtils.toString(httpResponse.getEntity()));;
					m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					String params[]= new String[3];
					params[0] = m_id + "";
					params[1] = "500";
					params[2] = "";
					m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
				} catch (IOException e) {
					e.printStackTrace();
					String params[]= new String[3];
					params[0] = m_id + "";
					params[1] = "500";
					params[2] = "";
					m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
				}
			}
		};
	
		
		// Each call starts a new thread. The caller gets no return value, and the result comes
		// back only through the callback.
		Thread thread = new Thread(new HufHttpRequest(m_HufJS, id, httpclient, request));
		thread.start();
	}
	
	public String loadPlugins()
	{
		// Returns whatever HufHandler.loadPlugins produces.
		return HufHandler.loadPlugins();
	}
	
}
