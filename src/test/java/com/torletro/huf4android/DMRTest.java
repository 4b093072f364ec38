package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The renderer (HUFUPNPDMR) driven through the bridge as the page does, and by a control point on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DMRTest.RecordingWebView.class)
public class DMRTest {
	private static final String CB = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

	/** Keeps every script the page received, not only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			synchronized (calls) {
				calls.add(script);
			}
		}
	}

	private ActivityController<MainPage> controller;
	private HufHost.HufBridge bridge;
	private int port;
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	@Before
	public void start() throws Exception {
		System.setProperty("torletro.host.address", "127.0.0.1");
		RecordingWebView.calls.clear();
		controller = Robolectric.buildActivity(MainPage.class).setup();
		bridge = (HufHost.HufBridge) shadowOf((WebView) controller.get().mWebRuntime).getJavascriptInterface(HufHost.BRIDGE_NAME);
		assertEquals("\"\"", dmr("startDMR", "Living Room", CB));
		port = startedPort("Living Room");
		dmr("setPlayState", "STOPPED");
	}

	@After
	public void stop() {
		pool.shutdownNow();
		controller.pause().stop().destroy();
	}

	private int startedPort(String name) throws Exception {
		Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(js("\"DMR Start\"", "Success", name));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private String dmr(String func, Object... args) {
		return bridge.callNative("HUFUPNPDMR", "callNativeUPnPMethod", new JSONArray().put(func).put(new JSONArray(List.of(args)).toString()).toString());
	}

	/** The first script the page received since the last match that holds all the parts. */
	private String js(String... parts) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			ShadowLooper.idleMainLooper();
			synchronized (RecordingWebView.calls) {
				for (int i = 0; i < RecordingWebView.calls.size(); i++) {
					String s = RecordingWebView.calls.get(i);
					if (holds(s, parts)) {
						RecordingWebView.calls.subList(0, i + 1).clear();
						return s;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("page got no " + String.join(" ", parts) + " in " + RecordingWebView.calls);
	}

	private static boolean holds(String s, String... parts) {
		for (String p : parts)
			if (!s.contains(p))
				return false;
		return true;
	}

	/** Sends the request(s); reads until the renderer closes, or only the first head. */
	private String http(String request, boolean untilClosed) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(request.getBytes("UTF-8"));
			if (!untilClosed)
				return readHead(s.getInputStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			s.getInputStream().transferTo(out);
			return out.toString("UTF-8");
		}
	}

	private String http(String request) throws Exception {
		return http(request, true);
	}

	private static String readHead(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n"))
			head.append((char) in.read());
		return head.toString();
	}

	private String soap(String service, String action, String args) throws Exception {
		String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
				+ " xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
		return http("POST /MediaRenderer_" + service + "/control HTTP/1.1\r\nSOAPACTION: \"urn:schemas-upnp-org:service:" + service
				+ ":1#" + action + "\"\r\nConnection: close\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	private String avt(String action, String args) throws Exception {
		return soap("AVTransport", action, "<InstanceID>0</InstanceID>" + args);
	}

	private static void ok(String res, String... parts) {
		assertTrue(res, res.startsWith("HTTP/1.1 200") && holds(res, parts));
	}

	private static void fault(int code, String res) {
		assertTrue(res, res.startsWith("HTTP/1.1 500") && res.contains("<errorCode>" + code + "</errorCode>"));
		assertEquals(res, -1, res.indexOf("HTTP/1.1", 1));
	}

	private Future<String> heldPlay() throws Exception {
		Future<String> play = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				return avt("Play", "<Speed>1</Speed>");
			}
		});
		js("\"PlayNotification\"", "FriendlyName");
		return play;
	}

	@Test
	public void startsRenamesAndStops() throws Exception {
		assertEquals("\"Started\"", dmr("getDMRState"));
		String desc = http("GET / HTTP/1.0\r\n\r\n");
		ok(desc, "<friendlyName>Living Room</friendlyName>");
		assertTrue(desc, desc.matches("(?s).*<UDN>uuid:[0-9a-f-]{36}</UDN>.*") && desc.indexOf("HTTP/1.1", 1) == -1);
		// Two requests on one kept-alive connection.
		String two = http("GET /MediaRenderer_AVTransport/scpd.xml HTTP/1.1\r\n\r\nGET /x.txt HTTP/1.1\r\nConnection: close\r\n\r\n");
		ok(two, "<name>SetAVTransportURI</name>", "HTTP/1.1 400");
		dmr("modifyDMRName", "Kitchen");
		ok(http("GET / HTTP/1.0\r\n\r\n"), "<friendlyName>Kitchen</friendlyName>");
		assertEquals("\"\"", dmr("stopDMR"));
		js("\"DMR Stop\"", "Success");
		assertEquals("\"Stopped\"", dmr("getDMRState"));
	}

	@Test
	public void playIsHeldUntilThePageAllowsIt() throws Exception {
		ok(avt("SetAVTransportURI", "<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI>"
				+ "<CurrentURIMetaData>&lt;DIDL-Lite&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>"), "<u:SetAVTransportURIResponse");
		js("\"SetAVTransportURI\"", "a.mp4", "&lt;DIDL-Lite&gt;");
		ok(avt("GetTransportInfo", ""), "<CurrentTransportState>STOPPED</CurrentTransportState>");
		ok(avt("GetMediaInfo", ""), "<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI>", "<PlayMedium>NETWORK</PlayMedium>",
				"<CurrentURIMetaData>&lt;DIDL-Lite&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>");

		Future<String> play = heldPlay();
		assertFalse(play.isDone());
		fault(501, avt("Stop", ""));
		assertEquals("\"\"", dmr("allowRequest", true));
		ok(play.get(10, TimeUnit.SECONDS), "<u:PlayResponse");
		js("\"Play\"", "ClientInfo", "Speed");
		js("\"AllowRequest\"", "Success: 200 OK");

		// From now on the page's state is what the control point sees, and Play goes straight on.
		dmr("setPlayState", "PLAYING");
		dmr("setDuration", 100);
		dmr("setPosition", 30);
		assertEquals("\"100\"", dmr("getDuration", ""));
		ok(avt("GetPositionInfo", ""), "<TrackDuration>00:01:40</TrackDuration>", "<RelTime>00:00:30</RelTime>",
				"<TrackURI>http://127.0.0.1:9/a.mp4</TrackURI>");
		ok(avt("Play", "<Speed>1</Speed>"));
		ok(avt("GetTransportInfo", ""), "<CurrentTransportState>TRANSITIONING</CurrentTransportState>");
		dmr("setPlayState", "PLAYING");
		ok(avt("Seek", "<Unit>REL_TIME</Unit><Target>0:01:00</Target>"));
		js("\"Seek\"", "0:01:00");
		ok(avt("Pause", ""));
		js("\"Pause\"");
		ok(avt("Stop", ""));
		ok(avt("GetCurrentTransportActions", ""), "<Actions>Play, Pause, Seek, Stop</Actions>");
		ok(avt("GetTransportSettings", ""), "<PlayMode>NORMAL</PlayMode>");
		ok(avt("GetDeviceCapabilities", ""), "<PlayMedia>NONE, NETWORK</PlayMedia>");
	}

	@Test
	public void transportRefusals() throws Exception {
		dmr("setDuration", 100);
		fault(711, avt("Seek", "<Unit>REL_TIME</Unit><Target>0:01:41</Target>"));
		fault(710, avt("Seek", "<Unit>TRACK_NR</Unit><Target>1</Target>"));
		fault(501, avt("SetPlayMode", "<NewPlayMode>SHUFFLE</NewPlayMode>"));
		fault(602, avt("Record", ""));
		fault(701, avt("Next", ""));
		fault(701, avt("Previous", ""));
		fault(402, avt("GetMediaInfo", "<Extra>1</Extra>"));
		fault(401, avt("Eject", ""));
		dmr("setPlayState", "PLAYING");
		fault(705, avt("SetAVTransportURI", "<CurrentURI>u</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"));
		dmr("setPlayState", "NO_MEDIA_PRESENT");
		fault(701, avt("Pause", ""));
		assertTrue(http("POST /MediaRenderer_X/control HTTP/1.0\r\nSOAPACTION: \"x#y\"\r\n\r\n").startsWith("HTTP/1.1 400"));

		dmr("setPlayState", "STOPPED");
		Future<String> play = heldPlay();
		dmr("allowRequest", false);
		fault(501, play.get(10, TimeUnit.SECONDS));
		js("\"AllowRequest\"", "return deny");
	}

	@Test
	public void renderingControlAndConnectionManager() throws Exception {
		dmr("setVolume", 40);
		dmr("setMute", true);
		assertEquals("\"40\"", dmr("getVolume", ""));
		assertEquals("\"true\"", dmr("getMute", ""));
		String ch = "<InstanceID>0</InstanceID><Channel>Master</Channel>";
		ok(soap("RenderingControl", "GetVolume", ch), "<CurrentVolume>40</CurrentVolume>");
		ok(soap("RenderingControl", "GetMute", ch), "<CurrentMute>1</CurrentMute>");
		ok(soap("RenderingControl", "SetVolume", ch + "<DesiredVolume>55</DesiredVolume>"));
		js("\"SetVolume\"", "DesiredVolume", "55");
		ok(soap("RenderingControl", "SetMute", ch + "<DesiredMute>0</DesiredMute>"));
		js("\"SetMute\"", "DesiredMute");
		fault(402, soap("RenderingControl", "SetVolume", ch + "<DesiredVolume>101</DesiredVolume>"));
		fault(402, soap("RenderingControl", "GetVolume", "<InstanceID>0</InstanceID><Channel>Rear</Channel>"));
		fault(718, soap("RenderingControl", "GetVolume", "<InstanceID>1</InstanceID><Channel>Master</Channel>"));
		ok(soap("RenderingControl", "ListPresets", "<InstanceID>0</InstanceID>"), "<CurrentPresetNameList>FactoryDefaults,");
		ok(soap("RenderingControl", "SelectPreset", "<InstanceID>0</InstanceID><PresetName>FactoryDefaults</PresetName>"));
		fault(701, soap("RenderingControl", "SelectPreset", "<InstanceID>0</InstanceID><PresetName>Loud</PresetName>"));
		fault(701, soap("RenderingControl", "SelectPreset", "<InstanceID>0</InstanceID><PresetName>Factory</PresetName>"));

		ok(soap("ConnectionManager", "GetProtocolInfo", ""), "http-get:*:video/mp4:*");
		ok(soap("ConnectionManager", "GetCurrentConnectionIDs", ""), "<ConnectionIDs>0</ConnectionIDs>");
		ok(soap("ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>0</ConnectionID>"), "<Direction>Input</Direction>");
		fault(706, soap("ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>5</ConnectionID>"));
	}

	/** Accepts one NOTIFY, answers 200 and returns it. */
	private static String takeNotify(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			s.setSoTimeout(5000);
			String head = readHead(s.getInputStream());
			Matcher m = Pattern.compile("CONTENT-LENGTH: (\\d+)").matcher(head);
			assertTrue(head, m.find());
			byte[] body = s.getInputStream().readNBytes(Integer.parseInt(m.group(1)));
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
			return head + new String(body, "UTF-8");
		}
	}

	@Test
	public void lastChangeEventsReachSubscribers() throws Exception {
		dmr("setVolume", 10);
		try (ServerSocket cp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			cp.setSoTimeout(5000);
			String sub = http("SUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:"
					+ cp.getLocalPort() + "/ev>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n", false);
			Matcher sid = Pattern.compile("SID: (uuid:\\S+)").matcher(sub);
			assertTrue(sub, sub.startsWith("HTTP/1.1 200") && sid.find() && sub.contains("TIMEOUT: Second-300"));
			String event = takeNotify(cp);
			assertTrue(event, holds(event, "NOTIFY /ev HTTP/1.1", "SID: " + sid.group(1), "SEQ: 0", "<e:property><LastChange>",
					"xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/RCS/&quot;",
					"&lt;Volume val=&quot;10&quot; channel=&quot;Master&quot;/&gt;", "&lt;Mute val=&quot;"));
			// The renderer counts an event only once it has read the answer: let it do so first.
			Thread.sleep(500);
			dmr("setVolume", 40);
			event = takeNotify(cp);
			assertTrue(event, holds(event, "SEQ: 1", "&lt;Volume val=&quot;40&quot; channel=&quot;Master&quot;/&gt;") && !event.contains("Mute"));

			String end = "UNSUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.1\r\nSID: " + sid.group(1) + "\r\nConnection: close\r\n\r\n";
			assertTrue(http(end).startsWith("HTTP/1.1 200"));
			assertTrue(http(end).startsWith("HTTP/1.1 412"));
			assertTrue(http("SUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 412"));
			assertTrue(http("SUBSCRIBE /X/event HTTP/1.0\r\nSID: uuid:1\r\n\r\n").startsWith("HTTP/1.1 400"));
		}
	}

	@Test
	public void theNextSubscriberGetsItsEventPastAnExpiredOne() throws Exception {
		try (ServerSocket gone = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
				ServerSocket cp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			gone.setSoTimeout(5000);
			cp.setSoTimeout(5000);
			for (ServerSocket s : new ServerSocket[] {gone, cp}) {
				http("SUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:" + s.getLocalPort()
						+ "/ev>\r\nNT: upnp:event\r\nTIMEOUT: Second-" + (s == gone ? 1 : 300) + "\r\n\r\n", false);
				takeNotify(s);
			}
			// The first subscription has run out by the next change.
			Thread.sleep(1500);
			dmr("setVolume", 40);
			String event = takeNotify(cp);
			assertTrue(event, event.contains("&lt;Volume val=&quot;40&quot; channel=&quot;Master&quot;/&gt;"));
		}
	}

	@Test
	public void ssdpOnLoopback() throws Exception {
		InetAddress group = InetAddress.getByName("239.255.255.250");
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (MulticastSocket listen = new MulticastSocket(null); MulticastSocket cp = new MulticastSocket(0)) {
			listen.setReuseAddress(true);
			listen.bind(new InetSocketAddress(1900));
			listen.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByInetAddress(local));
			String uuid = http("GET / HTTP/1.0\r\n\r\n").replaceAll("(?s).*<UDN>(.*)</UDN>.*", "$1");
			dmr("stopDMR");
			assertNotNull(await(listen, "NTS:ssdp:byebye", "USN:" + uuid + "::upnp:rootdevice"));

			dmr("startDMR", "Living Room", CB);
			String location = "LOCATION:http://127.0.0.1:" + startedPort("Living Room") + "/";
			assertNotNull(await(listen, "NTS:ssdp:alive", location, "NT:urn:schemas-upnp-org:device:MediaRenderer:1"));

			cp.setInterface(local);
			String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
					+ "ST: urn:schemas-upnp-org:service:RenderingControl:1\r\n\r\n";
			cp.send(new DatagramPacket(search.getBytes("UTF-8"), search.length(), group, 1900));
			assertNotNull(await(cp, "HTTP/1.1 200 OK", location, "USN:" + uuid + "::urn:schemas-upnp-org:service:RenderingControl:1"));
		}
	}

	/** The first datagram within 10 s that holds all the parts, or null. */
	private static String await(MulticastSocket s, String... parts) throws Exception {
		s.setSoTimeout(200);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			}
			String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
			if (holds(msg, parts))
				return msg;
		}
		return null;
	}
}
