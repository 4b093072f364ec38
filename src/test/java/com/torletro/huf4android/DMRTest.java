package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The renderer (HUFUPNPDMR) driven through the bridge as the page drives it, and from a UPnP control
 * point on 127.0.0.1.
 */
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
			super.evaluateJavascript(script, callback);
		}
	}

	private ActivityController<MainPage> controller;
	private HufHost.HufBridge bridge;
	private int port;
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	@Before
	public void start() throws Exception {
		System.setProperty("torletro.host.address", "127.0.0.1");
		synchronized (RecordingWebView.calls) {
			RecordingWebView.calls.clear();
		}
		controller = Robolectric.buildActivity(MainPage.class).setup();
		bridge = (HufHost.HufBridge) shadowOf((WebView) controller.get().mWebRuntime)
				.getJavascriptInterface(HufHost.BRIDGE_NAME);
		assertEquals("\"\"", dmr("startDMR", "Living Room", CB));
		String started = js("\"DMR Start\"");
		Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(started);
		assertTrue(started, started.contains("Success") && started.contains("Living Room") && m.find());
		port = Integer.parseInt(m.group(1));
		dmr("setPlayState", "STOPPED");
	}

	@After
	public void stop() {
		pool.shutdownNow();
		controller.pause().stop().destroy();
	}

	private String dmr(String func, Object... args) {
		JSONArray a = new JSONArray();
		for (Object arg : args)
			a.put(arg);
		return bridge.callNative("HUFUPNPDMR", "callNativeUPnPMethod", new JSONArray().put(func).put(a.toString()).toString());
	}

	/** The first script the page received since the last look that contains all the parts. */
	private String js(String... parts) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			ShadowLooper.idleMainLooper();
			synchronized (RecordingWebView.calls) {
				for (int i = 0; i < RecordingWebView.calls.size(); i++) {
					String s = RecordingWebView.calls.get(i);
					boolean all = true;
					for (String p : parts)
						all &= s.contains(p);
					if (all) {
						RecordingWebView.calls.subList(0, i + 1).clear();
						return s;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("page got no " + String.join(" ", parts) + " in " + RecordingWebView.calls);
	}

	static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; )
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/** Sends the request(s) and reads until the renderer closes the connection. */
	private String http(String request) throws Exception {
		return http(request, true);
	}

	private String http(String request, boolean untilClosed) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(request.getBytes("UTF-8"));
			return untilClosed ? readAll(s.getInputStream()) : readHead(s.getInputStream());
		}
	}

	private static String readHead(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n"))
			head.append((char) in.read());
		return head.toString();
	}

	private String soap(String service, String action, String args) throws Exception {
		String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\">" + args
				+ "</u:" + action + "></s:Body></s:Envelope>";
		return http("POST /MediaRenderer_" + service + "/control HTTP/1.1\r\nHost: 127.0.0.1\r\n"
				+ "SOAPACTION: \"urn:schemas-upnp-org:service:" + service + ":1#" + action + "\"\r\n"
				+ "Content-Type: text/xml; charset=\"utf-8\"\r\nConnection: close\r\nContent-Length: "
				+ body.getBytes("UTF-8").length + "\r\n\r\n" + body);
	}

	private String avt(String action, String args) throws Exception {
		return soap("AVTransport", action, "<InstanceID>0</InstanceID>" + args);
	}

	private static void assertFault(int code, String res) {
		assertTrue(res, res.startsWith("HTTP/1.1 500") && res.contains("<errorCode>" + code + "</errorCode>"));
	}

	@Test
	public void startsRenamesAndStops() throws Exception {
		assertEquals("\"Started\"", dmr("getDMRState"));
		String desc = http("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
		assertTrue(desc, desc.startsWith("HTTP/1.1 200") && desc.contains("<friendlyName>Living Room</friendlyName>")
				&& desc.matches("(?s).*<UDN>uuid:[0-9a-f-]{36}</UDN>.*"));
		// Two requests on one kept-alive connection.
		String two = http("GET /MediaRenderer_AVTransport/scpd.xml HTTP/1.1\r\nHost: x\r\n\r\n"
				+ "GET /nothing.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertTrue(two, two.startsWith("HTTP/1.1 200") && two.contains("<name>SetAVTransportURI</name>")
				&& two.contains("HTTP/1.1 400"));
		dmr("modifyDMRName", "Kitchen");
		assertTrue(http("GET / HTTP/1.0\r\n\r\n").contains("<friendlyName>Kitchen</friendlyName>"));
		assertEquals("\"\"", dmr("stopDMR"));
		assertTrue(js("\"DMR Stop\"").contains("Success"));
		assertEquals("\"Stopped\"", dmr("getDMRState"));
	}

	@Test
	public void playIsHeldUntilThePageAllowsIt() throws Exception {
		String set = avt("SetAVTransportURI", "<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI>"
				+ "<CurrentURIMetaData>&lt;DIDL-Lite&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>");
		assertTrue(set, set.startsWith("HTTP/1.1 200") && set.contains("<u:SetAVTransportURIResponse"));
		assertTrue(js("\"SetAVTransportURI\"", "a.mp4", "&lt;DIDL-Lite&gt;") != null);
		assertTrue(avt("GetTransportInfo", "").contains("<CurrentTransportState>STOPPED</CurrentTransportState>"));
		String media = avt("GetMediaInfo", "");
		assertTrue(media, media.contains("<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI>")
				&& media.contains("<CurrentURIMetaData>&lt;DIDL-Lite&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>")
				&& media.contains("<PlayMedium>NETWORK</PlayMedium>"));

		Future<String> play = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				return avt("Play", "<Speed>1</Speed>");
			}
		});
		js("\"PlayNotification\"", "FriendlyName");
		assertFalse(play.isDone());
		// Another transport action meanwhile is refused.
		assertFault(501, avt("Stop", ""));
		assertEquals("\"\"", dmr("allowRequest", true));
		String played = play.get(10, TimeUnit.SECONDS);
		assertTrue(played, played.startsWith("HTTP/1.1 200") && played.contains("<u:PlayResponse"));
		assertTrue(js("\"Play\"", "ClientInfo", "Speed") != null);
		assertTrue(js("\"AllowRequest\"", "Success: 200 OK") != null);

		// Later plays go straight through; the page's state is what the control point sees.
		dmr("setPlayState", "PLAYING");
		dmr("setDuration", 100);
		dmr("setPosition", 30);
		assertEquals("\"100\"", dmr("getDuration", ""));
		assertTrue(avt("GetTransportInfo", "").contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
		String pos = avt("GetPositionInfo", "");
		assertTrue(pos, pos.contains("<TrackDuration>00:01:40</TrackDuration>") && pos.contains("<RelTime>00:00:30</RelTime>")
				&& pos.contains("<TrackURI>http://127.0.0.1:9/a.mp4</TrackURI>"));
		assertTrue(avt("Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200"));
		assertTrue(avt("GetTransportInfo", "").contains("<CurrentTransportState>TRANSITIONING</CurrentTransportState>"));
		dmr("setPlayState", "PLAYING");
		assertTrue(avt("Seek", "<Unit>REL_TIME</Unit><Target>0:01:00</Target>").startsWith("HTTP/1.1 200"));
		assertTrue(js("\"Seek\"", "0:01:00") != null);
		assertTrue(avt("Pause", "").startsWith("HTTP/1.1 200"));
		assertTrue(js("\"Pause\"") != null);
		assertTrue(avt("Stop", "").startsWith("HTTP/1.1 200"));
		assertTrue(avt("GetCurrentTransportActions", "").contains("<Actions>Play, Pause, Seek, Stop</Actions>"));
		assertTrue(avt("GetTransportSettings", "").contains("<PlayMode>NORMAL</PlayMode>"));
		assertTrue(avt("GetDeviceCapabilities", "").contains("<PlayMedia>NONE, NETWORK</PlayMedia>"));
	}

	@Test
	public void transportRefusals() throws Exception {
		dmr("setDuration", 100);
		assertFault(711, avt("Seek", "<Unit>REL_TIME</Unit><Target>0:01:41</Target>"));
		assertFault(710, avt("Seek", "<Unit>TRACK_NR</Unit><Target>1</Target>"));
		assertFault(501, avt("SetPlayMode", "<NewPlayMode>SHUFFLE</NewPlayMode>"));
		assertFault(602, avt("Record", ""));
		assertFault(701, avt("Next", ""));
		assertFault(701, avt("Previous", ""));
		assertFault(402, avt("GetMediaInfo", "<Extra>1</Extra>"));
		String eject = avt("Eject", "");
		assertFault(401, eject);
		assertFalse(eject, eject.contains("<errorCode>501"));
		dmr("setPlayState", "PLAYING");
		assertFault(705, avt("SetAVTransportURI", "<CurrentURI>u</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"));
		dmr("setPlayState", "NO_MEDIA_PRESENT");
		assertFault(701, avt("Pause", ""));
		assertTrue(http("POST /MediaRenderer_Nothing/control HTTP/1.1\r\nSOAPACTION: \"x#y\"\r\nConnection: close\r\n\r\n")
				.startsWith("HTTP/1.1 400"));

		// A Play the page denies.
		dmr("setPlayState", "STOPPED");
		Future<String> play = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				return avt("Play", "<Speed>1</Speed>");
			}
		});
		js("\"PlayNotification\"");
		dmr("allowRequest", false);
		assertFault(501, play.get(10, TimeUnit.SECONDS));
		assertTrue(js("\"AllowRequest\"", "return deny") != null);
	}

	@Test
	public void renderingControlAndConnectionManager() throws Exception {
		dmr("setVolume", 40);
		dmr("setMute", true);
		assertEquals("\"40\"", dmr("getVolume", ""));
		assertEquals("\"true\"", dmr("getMute", ""));
		String ch = "<InstanceID>0</InstanceID><Channel>Master</Channel>";
		assertTrue(soap("RenderingControl", "GetVolume", ch).contains("<CurrentVolume>40</CurrentVolume>"));
		assertTrue(soap("RenderingControl", "GetMute", ch).contains("<CurrentMute>1</CurrentMute>"));
		assertTrue(soap("RenderingControl", "SetVolume", ch + "<DesiredVolume>55</DesiredVolume>").startsWith("HTTP/1.1 200"));
		assertTrue(js("\"SetVolume\"", "DesiredVolume", "55") != null);
		assertTrue(soap("RenderingControl", "SetMute", ch + "<DesiredMute>0</DesiredMute>").startsWith("HTTP/1.1 200"));
		assertTrue(js("\"SetMute\"", "DesiredMute") != null);
		assertFault(402, soap("RenderingControl", "SetVolume", ch + "<DesiredVolume>101</DesiredVolume>"));
		assertFault(402, soap("RenderingControl", "GetVolume", "<InstanceID>0</InstanceID><Channel>Rear</Channel>"));
		assertFault(718, soap("RenderingControl", "GetVolume", "<InstanceID>1</InstanceID><Channel>Master</Channel>"));
		assertTrue(soap("RenderingControl", "ListPresets", "<InstanceID>0</InstanceID>")
				.contains("<CurrentPresetNameList>FactoryDefaults,InstallationDefaults</CurrentPresetNameList>"));
		assertTrue(soap("RenderingControl", "SelectPreset", "<InstanceID>0</InstanceID><PresetName>FactoryDefaults</PresetName>")
				.startsWith("HTTP/1.1 200"));
		assertFault(701, soap("RenderingControl", "SelectPreset", "<InstanceID>0</InstanceID><PresetName>Loud</PresetName>"));

		assertTrue(soap("ConnectionManager", "GetProtocolInfo", "").contains("http-get:*:video/mp4:*"));
		assertTrue(soap("ConnectionManager", "GetCurrentConnectionIDs", "").contains("<ConnectionIDs>0</ConnectionIDs>"));
		assertTrue(soap("ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>0</ConnectionID>")
				.contains("<Direction>Input</Direction>"));
		assertFault(706, soap("ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>5</ConnectionID>"));
	}

	/** Accepts one NOTIFY, answers 200 and returns it. */
	private static String takeNotify(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			String head = readHead(in);
			Matcher m = Pattern.compile("CONTENT-LENGTH: (\\d+)").matcher(head);
			assertTrue(head.toString(), m.find());
			byte[] body = new byte[Integer.parseInt(m.group(1))];
			for (int off = 0; off < body.length; )
				off += in.read(body, off, body.length - off);
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
			return head + new String(body, "UTF-8");
		}
	}

	@Test
	public void lastChangeEventsReachSubscribers() throws Exception {
		dmr("setVolume", 10);
		try (ServerSocket cp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			cp.setSoTimeout(5000);
			String sub = http("SUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ "CALLBACK: <http://127.0.0.1:" + cp.getLocalPort() + "/ev>\r\nNT: upnp:event\r\n"
					+ "TIMEOUT: Second-300\r\n\r\n", false);
			Matcher sid = Pattern.compile("SID: (uuid:\\S+)").matcher(sub);
			assertTrue(sub, sub.startsWith("HTTP/1.1 200") && sid.find() && sub.contains("TIMEOUT: Second-300"));
			String first = takeNotify(cp);
			assertTrue(first, first.startsWith("NOTIFY /ev HTTP/1.1") && first.contains("SID: " + sid.group(1))
					&& first.contains("SEQ: 0") && first.contains("<e:property><LastChange>")
					&& first.contains("&lt;Volume val=&quot;10&quot; channel=&quot;Master&quot;/&gt;"));
			dmr("setVolume", 40);
			String next = takeNotify(cp);
			assertTrue(next, next.contains("SEQ: 1") && next.contains("&lt;Volume val=&quot;40&quot; channel=&quot;Master&quot;/&gt;")
					&& !next.contains("Mute"));

			String end = "UNSUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.1\r\nSID: " + sid.group(1)
					+ "\r\nConnection: close\r\n\r\n";
			assertTrue(http(end).startsWith("HTTP/1.1 200"));
			assertTrue(http(end).startsWith("HTTP/1.1 412"));
			assertTrue(http("SUBSCRIBE /MediaRenderer_RenderingControl/event HTTP/1.1\r\nConnection: close\r\n\r\n")
					.startsWith("HTTP/1.1 412"));
			assertTrue(http("SUBSCRIBE /Nothing/event HTTP/1.1\r\nSID: uuid:1\r\nConnection: close\r\n\r\n")
					.startsWith("HTTP/1.1 400"));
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
			listen.setSoTimeout(200);
			String uuid = http("GET / HTTP/1.0\r\n\r\n").replaceAll("(?s).*<UDN>(.*)</UDN>.*", "$1");
			dmr("stopDMR");
			assertTrue(await(listen, "NTS:ssdp:byebye", "USN:" + uuid + "::upnp:rootdevice") != null);

			dmr("startDMR", "Living Room", CB);
			Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(js("\"DMR Start\"", "Success"));
			assertTrue(m.find());
			String location = "LOCATION:http://127.0.0.1:" + m.group(1) + "/";
			assertTrue(await(listen, "NTS:ssdp:alive", location, "NT:urn:schemas-upnp-org:device:MediaRenderer:1") != null);

			cp.setInterface(local);
			cp.setSoTimeout(200);
			String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
					+ "ST: urn:schemas-upnp-org:service:RenderingControl:1\r\n\r\n";
			cp.send(new DatagramPacket(search.getBytes("UTF-8"), search.length(), group, 1900));
			String res = await(cp, "HTTP/1.1 200 OK", location);
			assertTrue(res, res.contains("USN:" + uuid + "::urn:schemas-upnp-org:service:RenderingControl:1"));
		}
	}

	/** The first datagram within 10 s that contains all the parts, or null. */
	private static String await(MulticastSocket s, String... parts) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try {
				s.receive(p);
			} catch (java.net.SocketTimeoutException e) {
				continue;
			}
			String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
			boolean all = true;
			for (String part : parts)
				all &= msg.contains(part);
			if (all)
				return msg;
		}
		return null;
	}
}
