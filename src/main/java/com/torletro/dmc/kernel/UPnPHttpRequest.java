package com.torletro.dmc.kernel;

import com.torletro.dmc.json.JSONObject;
import com.torletro.dmc.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The HTTP requests the page sends to servers and renderers: description fetches (GET), SOAP
 * actions (POST), SUBSCRIBE and UNSUBSCRIBE, once or polled. Each answer goes back to the page as
 * hufUPnPDMC.pal._httpCallback(id, status, body, headers): status "500" and an empty body when
 * the device could not be reached, a Browse or Search answer as the JSON that MyDefaultHandler
 * makes of its DIDL-Lite result, the headers (SID, TIMEOUT, ...) as a JSON object with lower-case
 * names. Also the XML helpers of the event callback server.
 */
class UPnPHttpRequest {
	private static final String TAG = "UPnPHttpRequest";
	private static final String sHttpCallback = "hufUPnPDMC.pal._httpCallback";
	/** The header the servers and renderers read the caller's name from. */
	private static final String sFriendlyName = "FriendlyName";
	/** The answers whose Result is DIDL-Lite; others (e.g. GetPositionInfo's metadata) stay as they came. */
	private static final String sBrowseResponse = "BrowseResponse";
	private static final String sSearchResponse = "SearchResponse";
	private static final int TIMEOUT_HTTPCONNECTION = 30000; // milliseconds
	private static final int TIMEOUT_SOCKET = 30000; // milliseconds

	private IHufJS m_HufJS = null;
	private String m_deviceName = "";
	private Timer m_pollingTimer = null;
	private HashMap<Integer, TimerTask> m_pollingTasks = new HashMap<Integer, TimerTask>();

	public UPnPHttpRequest(IHufJS hufJS) {
		m_HufJS = hufJS;
	}

	/**
	 * This device's name, sent to the devices in a FriendlyName header on every later request.
	 */
	public void setDeviceName(String name) {
		m_deviceName = name;
	}

	/**
	 * Sends one request on its own thread.
	 * @param method GET, POST, SUBSCRIBE or UNSUBSCRIBE (any other is sent as GET).
	 * @param postContentType Content-Type of postBody, or "".
	 * @param postBody the body of a POST, or "".
	 * @param jsonHeaders more request headers as a JSON object, e.g. {"SOAPACTION":"\"urn:...#Browse\""}.
	 * @throws IllegalArgumentException if url is not a valid URL.
	 */
	public void sendXmlHttpRequest(final Integer id, String url, String method, String postContentType,
			String postBody, String jsonHeaders) {
		final HttpRequestBase request = createRequest(url, method, postContentType, postBody, jsonHeaders);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				execute(id, request);
			}
		});
		thread.setName("UPnPHttpRequest Thread");
		thread.start();
	}

	/**
	 * Sends the request now and then interval milliseconds after each answer, until
	 * stopPollingRequest(id). A new polling request under the same id replaces the old one.
	 */
	public void startPollingRequest(final Integer id, Integer interval, final String url, final String method,
			final String postContentType, final String postBody, final String jsonHeaders) {
		createRequest(url, method, postContentType, postBody, jsonHeaders);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				execute(id, createRequest(url, method, postContentType, postBody, jsonHeaders));
			}
		};
		synchronized (m_pollingTasks) {
			stopPollingRequest(id);
			if (m_pollingTimer == null)
				m_pollingTimer = new Timer("UPnPHttpRequest Polling Timer");
			m_pollingTasks.put(id, task);
			m_pollingTimer.schedule(task, 0, interval);
		}
	}

	public void stopPollingRequest(Integer id) {
		synchronized (m_pollingTasks) {
			TimerTask task = m_pollingTasks.remove(id);
			if (task != null)
				task.cancel();
			if (m_pollingTasks.isEmpty() && m_pollingTimer != null) {
				m_pollingTimer.cancel();
				m_pollingTimer = null;
			}
		}
	}

	private HttpRequestBase createRequest(String url, String method, String postContentType, String postBody,
			String jsonHeaders) {
		HttpRequestBase request;
		if (method.equalsIgnoreCase("POST"))
			request = new HttpPost(url);
		else if (method.equalsIgnoreCase(HttpSubscribe.METHOD_NAME))
			request = new HttpSubscribe(url);
		else if (method.equalsIgnoreCase(HttpUnSubscribe.METHOD_NAME))
			request = new HttpUnSubscribe(url);
		else
			request = new HttpGet(url);

		if (request instanceof HttpEntityEnclosingRequestBase && postBody.length() > 0)
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(postBody, "UTF-8"));
		if (postContentType.length() > 0)
			request.setHeader("Content-Type", postContentType);
		try {
			// Headers the page cannot send are left out; the request goes without them.
			org.json.JSONObject headers = new org.json.JSONObject(jsonHeaders);
			Iterator<String> it = headers.keys();
			while (it.hasNext()) {
				String key = it.next();
				request.setHeader(key, headers.getString(key));
			}
		} catch (org.json.JSONException e) {
			Logger.debug(TAG, "[createRequest] headers not a JSON object: " + jsonHeaders);
		}
		if (m_deviceName.length() > 0)
			request.setHeader(sFriendlyName, m_deviceName);
		return request;
	}

	private void execute(Integer id, HttpRequestBase request) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_HTTPCONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);

		String status = "500";
		String body = "";
		String headers = "{}";
		try {
			HttpResponse response = client.execute(request);
			status = "" + response.getStatusLine().getStatusCode();
			HashMap<String, String> headerMap = new HashMap<String, String>();
			for (Header header : response.getAllHeaders())
				headerMap.put(header.getName().toLowerCase(Locale.US), header.getValue());
			headers = new JSONObject(headerMap).toString();
			if (response.getEntity() != null)
				body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (body.indexOf(sBrowseResponse) != -1 || body.indexOf(sSearchResponse) != -1)
				body = parseDIDLLite(body);
		} catch (IOException e) {
			Logger.debug(TAG, "[execute] " + request.getURI() + ": " + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
		m_HufJS.AddJSFunction(sHttpCallback, new String[] {"" + id, status, body, headers});
	}

	/**
	 * The DIDL-Lite in a Browse or Search answer is escaped once inside the SOAP body; unescaped,
	 * the whole answer is one document, whose NumberReturned, TotalMatches, UpdateID and items
	 * MyDefaultHandler gathers. An answer that does not parse is given back as it came.
	 */
	private String parseDIDLLite(String body) {
		MyDefaultHandler handler = new MyDefaultHandler();
		try {
			String xml = xmlUnEscape(new StringBuilder(body)).toString();
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception e) {
			Logger.debug(TAG, "[parseDIDLLite] " + e.getMessage());
			return body;
		}
		return handler.getJSONObj()[1];
	}

	/**
	 * Drops the white space around and between tags, so that a property's first child is its
	 * variable. Escaped markup is left as it is.
	 */
	public StringBuilder xmlFormalize(StringBuilder xml) {
		String formal = xml.toString().trim().replaceAll(">\\s+<", "><");
		xml.setLength(0);
		return xml.append(formal);
	}

	/**
	 * Undoes one level of escaping, e.g. a LastChange value becomes its Event document.
	 */
	public StringBuilder xmlUnEscape(StringBuilder xml) {
		return MyDefaultHandler.charUnEscape(xml);
	}

	/**
	 * @return the parsed document (tags keep their prefixes, e.g. "e:property"), or null if xml
	 * does not parse.
	 */
	public Document xmlStringToDoc(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Logger.debug(TAG, "[xmlStringToDoc] " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the elements named tag, or null when there is none or no document.
	 */
	public NodeList getNodeListByTag(Document doc, String tag) {
		if (doc == null)
			return null;
		NodeList list = doc.getElementsByTagName(tag);
		return (list.getLength() > 0) ? list : null;
	}
}
