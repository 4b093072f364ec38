package com.torletro.huf4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media server (dms) as the page and UPnP clients on 127.0.0.1 use it: MainPage started, the
 * server driven through the host's bridge, HTTP, SOAP, GENA and SSDP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
	private static final String MAC = "00:11:22:33:44:55";
	private static File dir;
	private static byte[] song, slowMp4, fastMp4;

	private ActivityController<MainPage> controller;
	private ShadowWebView web;
	private HufHost.HufBridge bridge;
	private int port;

	/** MediaStore as the server queries it: video 5 (moov last), video 6 (moov first), audio 7. */
	public static class Media extends ContentProvider {
		static final String[][] ROWS = {
				{"video", "5", "clip.mp4", "video/mp4", "Clip & Co"},
				{"video", "6", "fast.mp4", "video/mp4", "Fast"},
				{"audio", "7", "song.mp3", "audio/mpeg", "Song"}};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			List<String> seg = uri.getPathSegments();
			MatrixCursor cur = new MatrixCursor(proj);
			for (String[] row : ROWS) {
				if (!row[0].equals(seg.get(1)) || (seg.size() > 3 && !row[1].equals(seg.get(3))))
					continue;
				Object[] values = new Object[proj.length];
				for (int i = 0; i < proj.length; i++) {
					String col = proj[i];
					values[i] = col.equals("_id") ? row[1] : col.equals("_data") ? new File(dir, row[2]).getPath()
							: col.equals("mime_type") ? row[3] : col.equals("title") ? row[4]
							: col.equals("_size") ? String.valueOf(new File(dir, row[2]).length())
							: col.equals("duration") ? "65000" : col.equals("date_added") ? "1700000000" : null;
				}
				cur.addRow(values);
			}
			return cur;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			List<String> seg = uri.getPathSegments();
			for (String[] row : ROWS)
				if (seg.size() == 4 && row[0].equals(seg.get(1)) && row[1].equals(seg.get(3)))
					return ParcelFileDescriptor.open(new File(dir, row[2]), ParcelFileDescriptor.MODE_READ_ONLY);
			throw new FileNotFoundException(uri.toString());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	private static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes(StandardCharsets.US_ASCII))
				.put(out.toByteArray()).array();
	}

	/** A moov box whose one chunk starts at offset. */
	private static byte[] moov(int offset) {
		byte[] stco = box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(offset).array());
		return box("moov", box("trak", box("mdia", box("minf", box("stbl", stco)))));
	}

	private static byte[] concat(byte[]... parts) {
		byte[] all = box("none", parts);
		return Arrays.copyOfRange(all, 8, all.length);
	}

	@BeforeClass
	public static void fixtures() throws Exception {
		System.setProperty("torletro.host.address", "127.0.0.1");
		dir = Files.createTempDirectory("dms").toFile();
		song = new byte[1000];
		for (int i = 0; i < song.length; i++)
			song[i] = (byte) i;
		byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]);
		byte[] mdat = box("mdat", "media-payload-0123456789".getBytes(StandardCharsets.US_ASCII));
		int moovSize = moov(0).length;
		slowMp4 = concat(ftyp, mdat, moov(ftyp.length + 8));
		fastMp4 = concat(ftyp, moov(ftyp.length + moovSize + 8), mdat);
		Files.write(new File(dir, "clip.mp4").toPath(), slowMp4);
		Files.write(new File(dir, "fast.mp4").toPath(), fastMp4);
		Files.write(new File(dir, "song.mp3").toPath(), song);
	}

	@Before
	public void start() {
		Robolectric.setupContentProvider(Media.class, "media");
		controller = Robolectric.buildActivity(MainPage.class).setup();
		web = shadowOf((WebView) controller.get().mWebRuntime);
		bridge = (HufHost.HufBridge) web.getJavascriptInterface(HufHost.BRIDGE_NAME);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	/** A call from the page: HUFBRIDGE.callNative("HUFUPNPDMS", "callNativeUPnPMethod", ...). */
	private String call(String func, Object... args) {
		JSONArray json = new JSONArray();
		for (Object a : args)
			json.put(a);
		return bridge.callNative("HUFUPNPDMS", "callNativeUPnPMethod", new JSONArray().put(func).put(json.toString()).toString());
	}

	/** Waits until the page has been called with a call containing part, and returns that call. */
	private String js(String part) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			String last = web.getLastEvaluatedJavascript();
			if (last != null && last.contains(part))
				return last;
			Thread.sleep(20);
		}
		throw new AssertionError("page never got " + part + ", last: " + web.getLastEvaluatedJavascript());
	}

	private void startServer(String name) throws InterruptedException {
		call("startDMS", name, "cb");
		Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(js("cb(\"DMS Start\""));
		assertTrue(m.find());
		port = Integer.parseInt(m.group(1));
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	/** Sends a raw request (Connection: close added) and returns the answer, read up to its Content-Length. */
	private byte[] send(String request, byte[] body) throws Exception {
		try (Socket sock = new Socket("127.0.0.1", port)) {
			sock.setSoTimeout(15000);
			OutputStream out = sock.getOutputStream();
			out.write((request + "Host: 127.0.0.1\r\nConnection: close\r\n"
					+ (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
			if (body != null)
				out.write(body);
			out.flush();
			InputStream in = sock.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int c, length = -1; all.size() != length && (c = in.read()) >= 0; ) {
				all.write(c);
				String text = (length < 0 && c == '\n') ? all.toString("ISO-8859-1") : "";
				if (text.endsWith("\r\n\r\n"))
					length = text.length() + (request.startsWith("HEAD") ? 0 : Integer.parseInt(find("Content-Length: (\\d+)", text)));
			}
			return all.toByteArray();
		}
	}

	private String http(String request) throws Exception {
		return new String(send(request, null), StandardCharsets.UTF_8);
	}

	private static byte[] body(byte[] answer) {
		String text = new String(answer, StandardCharsets.ISO_8859_1);
		return Arrays.copyOfRange(answer, text.indexOf("\r\n\r\n") + 4, answer.length);
	}

	private String soap(String service, String type, String action, String args, String headers) throws Exception {
		String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<u:" + action + " xmlns:u=\"" + type + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
		return new String(send("POST /MediaServer_" + service + "/control HTTP/1.1\r\nSOAPACTION: \"" + type + "#" + action + "\"\r\n"
				+ "Content-Type: text/xml; charset=\"utf-8\"\r\n" + headers, envelope.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	private static String browse(String id, String flag, String sort) {
		return "<ObjectID>" + id + "</ObjectID><BrowseFlag>" + flag + "</BrowseFlag><Filter>*</Filter>"
				+ "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria>" + sort + "</SortCriteria>";
	}

	/** The DIDL-Lite of a Browse answer, unescaped. */
	private static String didl(String answer) {
		return find("<Result>(.*)</Result>", answer).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}

	private String browseAs(String id, String flag) throws Exception {
		return soap("ContentDirectory", CDS, "Browse", browse(id, flag, ""), "MacAddress: " + MAC + "\r\n");
	}

	@Test
	public void startsRenamesRestartsAndStopsWithItsDescriptions() throws Exception {
		startServer("Test DMS");
		assertEquals("Started", call("getDMSStatus"));
		String desc = http("GET / HTTP/1.1\r\n");
		assertTrue(desc, desc.startsWith("HTTP/1.1 200 OK"));
		assertTrue(desc.contains("<friendlyName>Test DMS</friendlyName>"));
		String udn = find("<UDN>(uuid:[-0-9a-f]+)</UDN>", desc);
		assertTrue(http("GET /MediaServer_ContentDirectory/scpd.xml HTTP/1.1\r\n").contains("<name>Browse</name>"));
		assertTrue(http("GET /MediaServer_ConnectionManager/scpd.xml HTTP/1.1\r\n").contains("<name>GetProtocolInfo</name>"));
		assertTrue(http("GET /nothing.xml HTTP/1.1\r\n").startsWith("HTTP/1.1 404"));

		call("modifyServerName", "Renamed");
		assertTrue(http("GET / HTTP/1.1\r\n").contains("<friendlyName>Renamed</friendlyName>"));
		call("restartDMS", "Again");
		assertTrue(js("cb(\"DMS Start\"").contains("\\\"Name\\\":\\\"Again\\\""));
		desc = http("GET / HTTP/1.1\r\n");
		assertTrue(desc.contains("<friendlyName>Again</friendlyName>") && desc.contains(udn));

		call("stopDMS");
		js("\"DMS Stop\",\"{\\\"Status\\\":\\\"Success\\\"}\"");
		assertEquals("Stopped", call("getDMSStatus"));
		// Only local play-to requests are served while the DMS is stopped.
		assertTrue(http("GET / HTTP/1.1\r\n").startsWith("HTTP/1.1 500"));
		String uri = new JSONArray("[" + call("getLocalPlayToUri", "Audio", "7") + "]").getString(0);
		assertTrue(http("GET " + uri.substring(uri.indexOf("/Music")) + " HTTP/1.1\r\n").startsWith("HTTP/1.1 200"));
		assertTrue(http("GET /Music/7.mp3?lpt=1 HTTP/1.1\r\n").startsWith("HTTP/1.1 500"));
		call("stopHTTPServer");
		js("\"HTTP Server Stop\",\"{\\\"Status\\\":\\\"Success\\\"}\"");
		assertEquals("Stopped", call("getHTTPServerStatus"));
	}

	@Test
	public void uninitStopsARunningServer() throws Exception {
		startServer("Test DMS");
		call("uninit");
		assertEquals("Stopped", call("getDMSStatus"));
		assertEquals("Stopped", call("getHTTPServerStatus"));
	}

	@Test
	public void browsesSharedMediaAsDidlLite() throws Exception {
		startServer("Test DMS");
		call("allowDevice", MAC);
		String root = browseAs("0", "BrowseDirectChildren");
		assertEquals("3", find("<NumberReturned>(\\d+)<", root));
		assertTrue(didl(root).contains("<container id=\"3\" parentID=\"0\" childCount=\"2\" restricted=\"1\"><dc:title>Video"));
		String videos = browseAs("3", "BrowseDirectChildren");
		assertEquals("2", find("<TotalMatches>(\\d+)<", videos));
		String items = didl(videos);
		assertTrue(items, items.contains("<item id=\"V5\" parentID=\"3\" restricted=\"1\">"));
		assertTrue(items.contains("protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_OP=01\""));
		assertTrue(items.contains("duration=\"0:01:05\">http://127.0.0.1:" + port + "/Video/5.mp4</res>"));
		assertTrue(items.contains("<dc:title>Clip &amp; Co</dc:title>"));
		assertEquals("1", find("<NumberReturned>(\\d+)<", browseAs("M7", "BrowseMetadata")));

		call("setShareVideo", false);
		assertEquals("false", call("getShareVideo", true));
		assertEquals("2", find("<NumberReturned>(\\d+)<", browseAs("0", "BrowseDirectChildren")));
		assertEquals("701", find("<errorCode>(\\d+)<", browseAs("V5", "BrowseMetadata")));

		String bad = soap("ContentDirectory", CDS, "Browse", "<ObjectID>0</ObjectID>", "MacAddress: " + MAC + "\r\n");
		assertTrue(bad.startsWith("HTTP/1.1 500") && bad.contains("<errorCode>402</errorCode>"));
		assertEquals("402", find("<errorCode>(\\d+)<", browseAs("0", "BrowseAll")));
		assertEquals("709", find("<errorCode>(\\d+)<",
				soap("ContentDirectory", CDS, "Browse", browse("0", "BrowseMetadata", "+upnp:genre"), "MacAddress: " + MAC + "\r\n")));
		assertEquals("401", find("<errorCode>(\\d+)<", soap("ContentDirectory", CDS, "Search", "", "")));
		assertTrue(soap("Nothing", CDS, "Browse", "", "").startsWith("HTTP/1.1 400"));

		assertEquals("upnp:class,@refID", find("<SearchCaps>(.*?)<", soap("ContentDirectory", CDS, "GetSearchCapabilities", "", "")));
		assertTrue(find("<SortCaps>(.*?)<", soap("ContentDirectory", CDS, "GetSortCapabilities", "", "")).contains("dc:title"));
		assertEquals("0", find("<Id>(.*?)<", soap("ContentDirectory", CDS, "GetSystemUpdateID", "", "")));
		assertTrue(find("<Source>(.*?)<", soap("ConnectionManager", CMS, "GetProtocolInfo", "", "")).contains("http-get:*:video/mp4"));
		assertEquals("0", find("<ConnectionIDs>(.*?)<", soap("ConnectionManager", CMS, "GetCurrentConnectionIDs", "", "")));
		assertEquals("Output", find("<Direction>(.*?)<",
				soap("ConnectionManager", CMS, "GetCurrentConnectionInfo", "<ConnectionID>0</ConnectionID>", "")));
		assertEquals("706", find("<errorCode>(\\d+)<",
				soap("ConnectionManager", CMS, "GetCurrentConnectionInfo", "<ConnectionID>1</ConnectionID>", "")));
	}

	@Test
	public void streamsWithRangeHeadDlnaHeadersAndMp4Reindex() throws Exception {
		startServer("Test DMS");
		byte[] part = send("GET /Music/7.mp3 HTTP/1.1\r\nRange: bytes=10-19\r\n", null);
		String head = new String(part, StandardCharsets.ISO_8859_1);
		assertTrue(head, head.startsWith("HTTP/1.1 206") && head.contains("Content-Range: bytes 10-19/1000"));
		assertArrayEquals(Arrays.copyOfRange(song, 10, 20), body(part));
		assertArrayEquals(Arrays.copyOfRange(song, 990, 1000), body(send("GET /Music/7.mp3 HTTP/1.1\r\nRange: bytes=-10\r\n", null)));
		assertTrue(http("GET /Music/7.mp3 HTTP/1.1\r\nRange: bytes=1000-\r\n").startsWith("HTTP/1.1 416"));
		byte[] whole = send("HEAD /Music/7.mp3 HTTP/1.1\r\ngetcontentFeatures.dlna.org: 1\r\ntransferMode.dlna.org: Streaming\r\n", null);
		head = new String(whole, StandardCharsets.ISO_8859_1);
		assertTrue(head, head.contains("Content-Length: 1000") && head.contains("contentFeatures.dlna.org: DLNA.ORG_PN=MP3;DLNA.ORG_OP=01")
				&& head.contains("transferMode.dlna.org: Streaming"));
		assertEquals(0, body(whole).length);
		assertTrue(http("GET /Music/7.mp3 HTTP/1.1\r\ntransferMode.dlna.org: Interactive\r\n").startsWith("HTTP/1.1 406"));
		assertTrue(http("GET /Music/7.mp3 HTTP/1.1\r\nTimeSeekRange.dlna.org: npt=0-\r\n").startsWith("HTTP/1.1 406"));
		assertTrue(http("GET /Pictures/9.jpg HTTP/1.1\r\nRange: bytes=0-\r\n").startsWith("HTTP/1.1 406"));

		// An MP4 with its moov last goes out moov first, the chunk offset moved along.
		int moovSize = moov(0).length;
		byte[] ftyp = Arrays.copyOfRange(slowMp4, 0, 16);
		byte[] mdat = Arrays.copyOfRange(slowMp4, 16, slowMp4.length - moovSize);
		assertArrayEquals(concat(ftyp, moov(16 + moovSize + 8), mdat), body(send("GET /Video/5.mp4 HTTP/1.1\r\n", null)));
		assertArrayEquals(Arrays.copyOfRange(mdat, 4, 12),
				body(send("GET /Video/5.mp4 HTTP/1.1\r\nRange: bytes=" + (20 + moovSize) + "-" + (27 + moovSize) + "\r\n", null)));
		assertArrayEquals(fastMp4, body(send("GET /Video/6.mp4 HTTP/1.1\r\n", null)));

		call("setShareAudio", false);
		assertTrue(http("GET /Music/7.mp3 HTTP/1.1\r\n").startsWith("HTTP/1.1 404"));
		String uri = new JSONArray("[" + call("getLocalPlayToUri", "Audio", "7") + "]").getString(0);
		assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:" + port + "/Music/7\\.mp3\\?lpt=\\w+"));
		assertArrayEquals(song, body(send("GET " + uri.substring(uri.indexOf("/Music")) + " HTTP/1.1\r\n", null)));
		// A tag that a client writes itself does not pass the sharing setting.
		assertTrue(http("GET /Music/7.mp3?lpt=1 HTTP/1.1\r\n").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void anUnknownMediaIdIsNotFound() throws Exception {
		startServer("Test DMS");
		assertTrue(http("GET /Music/99.mp3 HTTP/1.1\r\n").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void asksThePageBeforeServingAnUnknownDevice() throws Exception {
		startServer("Test DMS");
		assertEquals("501", find("<errorCode>(\\d+)<", soap("ContentDirectory", CDS, "Browse", browse("0", "BrowseMetadata", ""), "")));

		FutureTask<String> held = new FutureTask<>(() -> browseAs("0", "BrowseMetadata"));
		new Thread(held).start();
		assertTrue(js("\"AccessNotification\"").contains("\\\"MacAddress\\\":\\\"" + MAC + "\\\""));
		call("allowRequest", true);
		assertTrue(held.get().startsWith("HTTP/1.1 200"));
		js("\"AllowRequest\",\"{\\\"Status\\\":\\\"Success: 200 OK\\\"}\"");
		call("getAccessControlList", "acl");
		js("acl(\"getAccessControlList\",\"{\\\"AccessList\\\":[{\\\"isAllow\\\":\\\"true\\\",\\\"mac\\\":\\\"" + MAC + "\\\"}]}\")");
		assertTrue(browseAs("0", "BrowseMetadata").startsWith("HTTP/1.1 200"));

		call("blockDevice", MAC);
		held = new FutureTask<>(() -> browseAs("0", "BrowseMetadata"));
		new Thread(held).start();
		js("\"AccessNotification\"");
		call("allowRequest", false);
		assertTrue(held.get().contains("<errorDescription>Access Denied</errorDescription>"));

		call("setAutoAllow", true);
		assertEquals("true", call("isAutoAllowAccess"));
		call("allowDevice", MAC);
		call("blockAll");
		assertEquals("false", call("isAutoAllowAccess"));
		call("getAccessControlList", "acl2");
		js("acl2(\"getAccessControlList\",\"{}\")");
	}

	@Test
	public void theAccessListIsAnsweredBeforeTheServerStarts() throws Exception {
		call("getAccessControlList", "acl");
		js("acl(\"getAccessControlList\",\"\")");
	}

	@Test
	public void blockingTheLastAllowedDeviceOutlastsARestart() throws Exception {
		startServer("Test DMS");
		call("allowDevice", MAC);
		call("blockDevice", MAC);
		call("stopDMS");
		call("stopHTTPServer");
		startServer("Test DMS");
		call("getAccessControlList", "acl");
		js("acl(\"getAccessControlList\",\"{}\")");
	}

	private static String readRequest(Socket sock) throws Exception {
		InputStream in = sock.getInputStream();
		StringBuilder sb = new StringBuilder();
		int length = -1;
		while (true) {
			int c = in.read();
			if (c < 0)
				break;
			sb.append((char) c);
			int end = sb.indexOf("\r\n\r\n");
			if (end >= 0 && length < 0)
				length = end + 4 + Integer.parseInt(find("(?i)CONTENT-LENGTH: (\\d+)", sb.toString()));
			if (length >= 0 && sb.length() >= length)
				break;
		}
		return sb.toString();
	}

	@Test
	public void subscribesRenewsUnsubscribesAndNotifies() throws Exception {
		startServer("Test DMS");
		try (ServerSocket sink = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			sink.setSoTimeout(15000);
			String sub = http("SUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:"
					+ sink.getLocalPort() + "/dmc>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n");
			assertTrue(sub, sub.startsWith("HTTP/1.1 200") && sub.contains("TIMEOUT: Second-300"));
			String sid = find("SID: (uuid:[-0-9a-f]+)", sub);
			try (Socket s = sink.accept()) {
				String notify = readRequest(s);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				assertTrue(notify, notify.startsWith("NOTIFY /dmc HTTP/1.1") && notify.contains("SID: " + sid)
						&& notify.contains("SEQ: 0") && notify.contains("NTS: upnp:propchange"));
				assertTrue(notify.contains("<e:property><SystemUpdateID>0</SystemUpdateID></e:property>"));
			}
			String renew = http("SUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nSID: " + sid + "\r\nTIMEOUT: Second-600\r\n");
			assertTrue(renew, renew.startsWith("HTTP/1.1 200") && renew.contains("TIMEOUT: Second-600"));
			assertTrue(http("UNSUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nSID: " + sid + "\r\n").startsWith("HTTP/1.1 200"));
			assertTrue(http("UNSUBSCRIBE /MediaServer_ContentDirectory/event HTTP/1.1\r\nSID: " + sid + "\r\n").startsWith("HTTP/1.1 412"));
		}
		assertTrue(http("SUBSCRIBE /MediaServer_ConnectionManager/event HTTP/1.1\r\nNT: upnp:event\r\n").startsWith("HTTP/1.1 412"));
		assertTrue(http("SUBSCRIBE /MediaServer_ConnectionManager/event HTTP/1.1\r\nCALLBACK: <nowhere>\r\n").startsWith("HTTP/1.1 412"));
		assertTrue(http("SUBSCRIBE /Nothing/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:9/>\r\n").startsWith("HTTP/1.1 400"));
	}

	/** The next SSDP message that contains all parts (others on the machine's loopback skipped). */
	private static String ssdp(MulticastSocket sock, String... parts) throws Exception {
		byte[] buf = new byte[2048];
		next: for (int i = 0; i < 200; i++) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			sock.receive(p);
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			for (String part : parts)
				if (!msg.contains(part))
					continue next;
			return msg;
		}
		throw new AssertionError("no SSDP message with " + Arrays.toString(parts));
	}

	@Test
	public void advertisesAndAnswersSearchesOnLoopback() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900);
		try (MulticastSocket listen = new MulticastSocket(null); MulticastSocket search = new MulticastSocket(0)) {
			listen.setReuseAddress(true);
			listen.bind(new InetSocketAddress(1900));
			listen.joinGroup(group, NetworkInterface.getByInetAddress(lo));
			listen.setSoTimeout(15000);
			startServer("Test DMS");
			String uuid = find("<UDN>(uuid:[-0-9a-f]+)</UDN>", http("GET / HTTP/1.1\r\n"));
			String usn = "USN:" + uuid + "::urn:schemas-upnp-org:device:MediaServer:1\r\n";
			ssdp(listen, "NTS:ssdp:byebye", usn);
			ssdp(listen, "NTS:ssdp:alive", usn, "LOCATION:http://127.0.0.1:" + port + "/\r\n");

			search.setInterface(lo);
			search.setSoTimeout(15000);
			byte[] msearch = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + CDS
					+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
			search.send(new DatagramPacket(msearch, msearch.length, group));
			String answer = ssdp(search, "USN:" + uuid + "::" + CDS);
			assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.contains("ST:" + CDS)
					&& answer.contains("LOCATION:http://127.0.0.1:" + port + "/"));

			call("stopDMS");
			ssdp(listen, "NTS:ssdp:byebye", usn);
			listen.leaveGroup(group, NetworkInterface.getByInetAddress(lo));
		}
	}
}
