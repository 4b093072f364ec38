package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control point and network information driven through the host's bridge as the page does,
 * with the devices on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UPnPDMCTest.RecordingWebView.class)
public class UPnPDMCTest {
	private static final String DMS = "urn:schemas-upnp-org:device:MediaServer:1";
	private static final String DMR = "urn:schemas-upnp-org:device:MediaRenderer:1";
	private static final String DMR_CB = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
	private static final String DMS_CB = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
	private static final String I0 = "<InstanceID>0</InstanceID>";

	/** Keeps every script the page is given, not only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			calls.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	private ActivityController<MainPage> controller;
	private MainPage page;
	private HufHost.HufBridge bridge;

	@BeforeClass
	public static void onlyLoopback() {
		System.setProperty("torletro.host.address", "127.0.0.1");
	}

	@Before
	public void start() {
		RecordingWebView.calls.clear();
		controller = Robolectric.buildActivity(MainPage.class).setup();
		page = controller.get();
		bridge = (HufHost.HufBridge) shadowOf((WebView) page.mWebRuntime).getJavascriptInterface(HufHost.BRIDGE_NAME);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	@Test
	public void discoveryFindsTheProgramsDevicesAndTheAliveMonitorLosesOne() throws Exception {
		String server = startServer() + "/";
		String location = startRenderer() + "/";
		dmc("startDiscovery", "1");
		JSONArray cbServer = awaitJS("hufUPnPDMC.pal._httpServerCallback");
		assertEquals("127.0.0.1", cbServer.getString(0));
		awaitJS("_onSSDPRspAdd", "\"location\":\"" + server + "\"", DMS);
		// Found by its answer to the search or by its alive notice.
		String usn = new JSONObject(awaitJS("_onSSDPRspAdd", "\"location\":\"" + location + "\"", DMR).getString(0)).getString("usn");
		assertTrue(usn, usn.endsWith("::" + DMR));

		// Monitored, it answers no search and its description is gone: the next pass loses it.
		dmc("addDeviceToAliveMonitor", usn, location);
		dmr("stopDMR");
		dmc("startDiscovery", "1");
		awaitJS("_onSSDPRspRemove", "|{\"usn\":\"" + usn + "\"}|");

		dmc("stopDiscovery");
		// The socket closes once its accepting thread has woken up.
		for (int n = 0; n < 100; n++, Thread.sleep(50)) {
			try (Socket s = new Socket("127.0.0.1", cbServer.getInt(1))) {
				continue;
			} catch (IOException e) {
				return;
			}
		}
		fail("the callback server outlives discovery");
	}

	@Test
	public void aMonitoredDeviceWhoseLocationIsNoURLIsLost() throws Exception {
		dmc("startDiscovery", "1");
		dmc("addDeviceToAliveMonitor", "uuid:bad::" + DMR, "http://127.0.0.1:1/no url");
		// A start while discovery runs makes one monitor pass at once.
		dmc("startDiscovery", "1");
		awaitJS("_onSSDPRspRemove", "|{\"usn\":\"uuid:bad::" + DMR + "\"}|");
		dmc("stopDiscovery");
	}

	@Test
	public void wifiLossAndReturnAreReportedWhileDiscovering() throws Exception {
		dmc("startDiscovery", "1");
		page.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
		assertEquals("false", awaitJS("_onNetworkChange").getString(0));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		assertEquals("true", awaitJS("_onNetworkChange", "true").getString(0));
	}

	@Test
	public void browsesTheProgramsServerWhoseUserSeesThisDevicesName() throws Exception {
		String cds = startServer() + "/MediaServer_ContentDirectory/control";
		dmc("setDeviceName", "Test Phone");
		soap(6, 0, cds, "ContentDirectory", "Browse", "<ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
				+ "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>",
				"MacAddress", "02:00:00:00:00:07");
		awaitJS(DMS_CB, "|AccessNotification|", "\"FriendlyName\":\"Test Phone\"");
		dms("allowRequest", true);
		JSONObject result = new JSONObject(awaitJS("_httpCallback", "|6|200|").getString(2));
		assertEquals("3", result.getString("numberReturned"));
		JSONArray media = result.getJSONArray("mediaArray");
		assertEquals("Video", media.getJSONObject(0).getString("title"));
		assertEquals("object.container", media.getJSONObject(2).getString("upnpclass"));
	}

	@Test
	public void didlLiteItemsComeWithTheirResources() throws Exception {
		String didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"V7\" parentID=\"3\"><dc:title>Tom &amp; Jerry</dc:title><upnp:class>object.item.videoItem</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1:1/Video/7.mp4</res></item></DIDL-Lite>";
		String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<u:BrowseResponse xmlns:u=\"u\"><Result>" + escape(didl) + "</Result><NumberReturned>1</NumberReturned>"
				+ "</u:BrowseResponse></s:Body></s:Envelope>";
		try (ServerSocket server = new ServerSocket(0, 1, addr("127.0.0.1"))) {
			dmc("sendXmlHttpRequest", 7, "http://127.0.0.1:" + server.getLocalPort() + "/", "GET", "", "", "{}");
			try (Socket s = server.accept()) {
				readHead(s.getInputStream());
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			}
			JSONObject item = new JSONObject(awaitJS("_httpCallback", "|7|200|").getString(2)).getJSONArray("mediaArray").getJSONObject(0);
			assertEquals("Tom & Jerry", item.getString("title"));
			JSONObject res = item.getJSONArray("res").getJSONObject(0);
			assertEquals("http://127.0.0.1:1/Video/7.mp4", res.getString("url"));
			assertEquals("video/mp4", res.getString("mimetype"));
		}
	}

	@Test
	public void pollingRepeatsUntilStoppedAndAnUnreachableDeviceGives500() throws Exception {
		String avt = startRenderer() + "/MediaRenderer_AVTransport/control";
		soap(2, 0, avt, "AVTransport", "SetAVTransportURI", I0 + "<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI>"
				+ "<CurrentURIMetaData>" + escape("<DIDL-Lite><item id=\"1\"/></DIDL-Lite>") + "</CurrentURIMetaData>");
		awaitJS("hufUPnPDMC.pal._httpCallback", "|2|200|");
		// An answer that only carries DIDL-Lite metadata comes as it is.
		soap(3, 50, avt, "AVTransport", "GetPositionInfo", I0);
		awaitJS("hufUPnPDMC.pal._httpCallback", "|3|200|", "<RelTime>00:00:00</RelTime>", "DIDL-Lite");
		dmr("setPosition", 8);
		awaitJS("hufUPnPDMC.pal._httpCallback", "|3|200|", "<RelTime>00:00:08</RelTime>");
		dmc("stopPollingRequest", 3);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		int answers = RecordingWebView.calls.size();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(answers, RecordingWebView.calls.size());

		ServerSocket closed = new ServerSocket(0, 1, addr("127.0.0.1"));
		closed.close();
		dmc("sendXmlHttpRequest", 4, "http://127.0.0.1:" + closed.getLocalPort() + "/", "GET", "", "", "");
		awaitJS("hufUPnPDMC.pal._httpCallback", "|4|500||{}|");
	}

	@Test
	public void findsTheProgramsRendererPlaysToItAndHearsItsEvents() throws Exception {
		String base = startRenderer();
		dmc("setDeviceName", "Test Phone");
		dmc("enableHttpServerCallback", "Yes");
		dmc("startDiscovery", "1");
		JSONArray cbServer = awaitJS("hufUPnPDMC.pal._httpServerCallback");

		dmc("sendXmlHttpRequest", 1, base + "/", "GET", "", "", "{}");
		assertTrue(awaitJS("_httpCallback", "|1|200|").getString(2).contains("<friendlyName>Living Room</friendlyName>"));
		String avt = base + "/MediaRenderer_AVTransport/control";
		soap(2, 0, avt, "AVTransport", "SetAVTransportURI", I0 + "<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
		awaitJS("_httpCallback", "|2|200|");
		awaitJS(DMR_CB, "|SetAVTransportURI|", "a.mp4");

		dmc("sendXmlHttpRequest", 3, base + "/MediaRenderer_AVTransport/event", "SUBSCRIBE", "", "",
				"{\"CALLBACK\":\"<http://127.0.0.1:" + cbServer.getString(1) + "/>\",\"NT\":\"upnp:event\",\"TIMEOUT\":\"Second-1800\"}");
		String sid = new JSONObject(awaitJS("_httpCallback", "|3|200|").getString(3)).getString("sid");
		JSONObject first = new JSONObject(awaitJS("_subscriptionNotifyCallback", "|" + sid + "|", "TransportState").getString(1));
		assertEquals("0", first.getString("ID"));
		assertEquals("http://127.0.0.1:9/a.mp4", first.getString("AVTransportURI"));

		// The first Play waits for the renderer's user, who is shown this device's name.
		soap(4, 0, avt, "AVTransport", "Play", I0 + "<Speed>1</Speed>");
		awaitJS(DMR_CB, "|PlayNotification|", "Test Phone");
		dmr("allowRequest", true);
		awaitJS("_httpCallback", "|4|200|");
		dmr("setPlayState", "PLAYING");
		awaitJS("_subscriptionNotifyCallback", "|" + sid + "|", "\"TransportState\":\"PLAYING\"");
		soap(5, 0, base + "/MediaRenderer_RenderingControl/control", "RenderingControl", "SetVolume",
				I0 + "<Channel>Master</Channel><DesiredVolume>55</DesiredVolume>");
		awaitJS("_httpCallback", "|5|200|");
		awaitJS(DMR_CB, "|SetVolume|", "55");

		// Plain variables, even laid out over several lines, come as name and value.
		notify(cbServer, "uuid:sub-2", "\n  <e:property>\n    <SystemUpdateID>7</SystemUpdateID>\n  </e:property>\n");
		assertEquals("{\"SystemUpdateID\":\"7\"}", awaitJS("_subscriptionNotifyCallback", "|uuid:sub-2|").getString(1));
	}

	@Test
	public void aNotifyCutShortIsAnswered() throws Exception {
		dmc("startDiscovery", "1");
		JSONArray cbServer = awaitJS("hufUPnPDMC.pal._httpServerCallback");
		try (Socket s = new Socket(cbServer.getString(0), cbServer.getInt(1))) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(("NOTIFY / HTTP/1.1\r\nHOST: 127.0.0.1\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: uuid:sub-3\r\n\r\n"
					+ "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>").getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			assertTrue(readHead(s.getInputStream()).startsWith("HTTP/1.0 200 OK"));
		}
		dmc("stopDiscovery");
	}

	@Test
	public void networkInformationComesFromTheWifiService() {
		WifiManager wifi = (WifiManager) page.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(addr("192.168.1.23"));
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 1 << 24; // 192.168.1.1, first byte lowest
		shadowOf(wifi).setDhcpInfo(dhcp);

		assertEquals("192.168.1.23", network("getIpAddress"));
		assertEquals("02:11:22:33:44:55", network("getMacAddress"));
		assertEquals("Home", network("getSSID"));
		assertEquals("192.168.1.1", network("getDefaultGateway"));
	}

	private String dmc(String func, Object... args) {
		return call("HUFUPNPDMC", func, args);
	}

	private String dmr(String func, Object... args) {
		return call("HUFUPNPDMR", func, args);
	}

	private String dms(String func, Object... args) {
		return call("HUFUPNPDMS", func, args);
	}

	/** The page's call of a UPnP wrapper: HUFBRIDGE.callNative(name, "callNativeUPnPMethod", [func, argsJSON]). */
	private String call(String name, String func, Object... args) {
		return bridge.callNative(name, "callNativeUPnPMethod",
				new JSONArray(Arrays.asList(func, new JSONArray(Arrays.asList(args)).toString())).toString());
	}

	/** A SOAP action as the page's glue sends it, polled every interval ms if that is not 0; headers: names and values. */
	private void soap(int id, int interval, String controlURL, String service, String action, String args, String... headers)
			throws Exception {
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		JSONObject head = new JSONObject().put("SOAPACTION", "\"" + type + "#" + action + "\"");
		for (int i = 0; i < headers.length; i += 2)
			head.put(headers[i], headers[i + 1]);
		List<Object> params = new ArrayList<Object>(Arrays.asList(id, controlURL, "POST", "text/xml; charset=\"utf-8\"",
				"<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
				+ " xmlns:u=\"" + type + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>", head.toString()));
		if (interval > 0)
			params.add(1, interval);
		dmc(interval > 0 ? "startPollingRequest" : "sendXmlHttpRequest", params.toArray());
	}

	/** Starts the program's media server; returns its base URL. */
	private String startServer() throws Exception {
		dms("startDMS", "Home", DMS_CB);
		return new JSONObject(awaitJS(DMS_CB, "|DMS Start|").getString(1)).getString("Location");
	}

	/** Starts the program's renderer; returns its base URL. */
	private String startRenderer() throws Exception {
		dmr("startDMR", "Living Room", DMR_CB);
		String location = new JSONObject(awaitJS(DMR_CB, "|DMR Start|").getString(1)).getString("Location");
		// Its state is static: Robolectric keeps it from earlier tests, where a device starts each run anew.
		dmr("setPosition", 0);
		return location;
	}

	private String network(String func) {
		return call("HUFUPNPNETWORK", func);
	}

	/**
	 * Waits up to 15 s for the page to be called at fn with parameters that, written as
	 * "|p1|p2|...|", hold every part; returns the parameters.
	 */
	private static JSONArray awaitJS(String fn, String... parts) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			for (String call : RecordingWebView.calls) {
				int open = call.indexOf(fn + "(");
				if (open < 0)
					continue;
				JSONArray params = new JSONArray("[" + call.substring(open + fn.length() + 1, call.indexOf("); } catch(e)")) + "]");
				StringBuilder raw = new StringBuilder("|");
				for (int i = 0; i < params.length(); i++)
					raw.append(params.getString(i)).append('|');
				boolean all = true;
				for (String part : parts)
					all &= raw.indexOf(part) >= 0;
				if (all)
					return params;
			}
			Thread.sleep(50);
		}
		fail("no " + fn + " with " + Arrays.toString(parts) + " in " + RecordingWebView.calls);
		return null;
	}

	/** Sends a GENA NOTIFY as a device does to the callback server at {ip, port}. */
	private static void notify(JSONArray cbServer, String sid, String properties) throws Exception {
		String body = "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">" + properties + "</e:propertyset>";
		try (Socket s = new Socket(cbServer.getString(0), cbServer.getInt(1))) {
			s.getOutputStream().write(("NOTIFY / HTTP/1.1\r\nHOST: 127.0.0.1\r\nCONTENT-TYPE: text/xml\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: "
					+ sid + "\r\nSEQ: 0\r\nCONTENT-LENGTH: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			assertTrue(readHead(s.getInputStream()).startsWith("HTTP/1.0 200 OK"));
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static InetAddress addr(String ip) {
		try {
			return InetAddress.getByName(ip);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
				break;
		}
		return head.toString("ISO-8859-1");
	}
}
