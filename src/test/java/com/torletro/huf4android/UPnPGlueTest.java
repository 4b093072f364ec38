package com.torletro.huf4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.torletro.layout.VideoPlayerController;
import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.FakeMediaProvider;
import com.torletro.spark.SparkPage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page's UPnP glue run against MainPage: control points and clients on 127.0.0.1 reach the
 * renderer and the server, the user answers through the page's dialog, and the browsers play to
 * a renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScript.Web.class)
public class UPnPGlueTest {
	private static final String SONG = "http://127.0.0.1:9/song.mp3";
	private static final String VIDEO = "http://127.0.0.1:9/trip.mp4";
	private PageScript script;
	private VideoPlayerScript player;
	private MediaPlayer media;
	private String avt;
	private HttpServer photos;

	@BeforeClass
	public static void onlyLoopback() {
		System.setProperty("torletro.host.address", "127.0.0.1");
	}

	@After
	public void close() {
		if (player != null)
			player.close();
		script.close();
		if (photos != null)
			photos.stop(0);
	}

	/** Starts the renderer through its glue; returns its base URL. */
	private String startRenderer(String name) throws Exception {
		script.run("var dmrAt = null; hufUPnPDMR.addListener(function (n, d) { if (n === 'DMR Start') dmrAt = d.Location; });");
		script.run("hufUPnPDMR.startDMR('" + name + "')");
		assertTrue(script.await(() -> script.run("dmrAt") != null));
		// Its state is static: Robolectric keeps it from earlier tests, where a device starts each run anew.
		script.run("hufUPnPDMR.setPlayState('NO_MEDIA_PRESENT')");
		return script.run("dmrAt");
	}

	/** Presses the button of the page's dialog that reads text. */
	private void press(String text) throws Exception {
		ArrayList<View> found = new ArrayList<View>();
		assertTrue("no dialog with " + text, script.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			found.clear();
			if (d != null && d.isShowing())
				d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		}));
		found.get(0).performClick();
		script.settle();
	}

	/** Sends a request (Connection: close added) to url's host and reads the answer up to its Content-Length. */
	private static String http(String url, String request, String body) throws Exception {
		URI u = URI.create(url);
		try (Socket s = new Socket(u.getHost(), u.getPort())) {
			s.setSoTimeout(15000);
			s.getOutputStream().write((request + "HOST: " + u.getHost() + ":" + u.getPort() + "\r\nConnection: close\r\n"
					+ (body == null ? "\r\n" : "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body))
					.getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int c, end = -1; (end < 0 || all.size() < end) && (c = in.read()) >= 0; ) {
				all.write(c);
				String text = all.toString("ISO-8859-1");
				if (end < 0 && text.endsWith("\r\n\r\n"))
					end = text.length() + Integer.parseInt(find("(?i)content-length: *(\\d+)", text));
			}
			return all.toString("ISO-8859-1");
		}
	}

	private static String soap(String url, String service, String action, String args, String headers) throws Exception {
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		return http(url, "POST " + URI.create(url).getPath() + " HTTP/1.1\r\nSOAPACTION: \"" + type + "#" + action + "\"\r\n" + headers,
				"<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
				+ " xmlns:u=\"" + type + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>");
	}

	private static String avt(String url, String action, String args) throws Exception {
		return soap(url, "AVTransport", action, "<InstanceID>0</InstanceID>" + args, "");
	}

	private static FutureTask<String> later(java.util.concurrent.Callable<String> request) {
		FutureTask<String> task = new FutureTask<String>(request);
		new Thread(task).start();
		return task;
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	private static String didl(String title, String upnpClass) {
		return ("<DIDL-Lite><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + title + "</dc:title><upnp:class>" + upnpClass
				+ "</upnp:class></item></DIDL-Lite>").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private boolean state(String playState) throws Exception {
		return script.await(() -> playState.equals(script.run("hufUPnPDMR.getPlayState()")));
	}

	@Test
	public void aControlPointPlaysASongAPhotoAndAVideoHereOnceTheUserAllowsIt() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(100000, 0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		photos.createContext("/photo.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream os = ex.getResponseBody()) {
				os.write(png.toByteArray());
			}
		});
		photos.start();
		script = new PageScript();
		String avt = startRenderer("Living Room") + "/MediaRenderer_AVTransport/control";

		String set = "<CurrentURI>" + SONG + "</CurrentURI><CurrentURIMetaData>" + didl("Song", "object.item.audioItem.musicTrack")
				+ "</CurrentURIMetaData>";
		assertTrue(avt(avt, "SetAVTransportURI", set).startsWith("HTTP/1.1 200"));
		FutureTask<String> play = later(() -> avt(avt, "Play", "<Speed>1</Speed>"));
		press("Allow");
		assertTrue(play.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200"));
		assertTrue(state("PLAYING"));
		assertEquals(SONG, script.call("HUFPALAUDIOPLAYER", "getPlayingUri", "[]"));
		assertEquals(View.VISIBLE, script.page.findViewById(R.id.viewMusicPlayer).getVisibility());

		assertTrue(avt(avt, "Pause", "").startsWith("HTTP/1.1 200"));
		assertTrue(state("PAUSED_PLAYBACK"));
		assertEquals("Paused", script.call("HUFPALAUDIOPLAYER", "getCurStatus", "[]"));
		assertTrue(avt(avt, "GetTransportInfo", "").contains("<CurrentTransportState>PAUSED_PLAYBACK<"));
		assertTrue(avt(avt, "Seek", "<Unit>REL_TIME</Unit><Target>0:00:30</Target>").startsWith("HTTP/1.1 200"));
		assertTrue(script.await(() -> "30".equals(script.run("hufUPnPDMR.getPosition()"))));
		assertEquals("30000", script.call("HUFPALAUDIOPLAYER", "getCurrentPos", "[]"));
		String position = avt(avt, "GetPositionInfo", "");
		assertTrue(position, position.contains("<TrackDuration>00:01:40<") && position.contains("<RelTime>00:00:30<"));
		assertTrue(avt(avt, "Stop", "").startsWith("HTTP/1.1 200"));
		assertTrue(state("STOPPED"));

		// The photo plays at once: the device was allowed.
		String photo = "http://127.0.0.1:" + photos.getAddress().getPort() + "/photo.png";
		assertTrue(avt(avt, "SetAVTransportURI", "<CurrentURI>" + photo + "</CurrentURI><CurrentURIMetaData>"
				+ didl("Beach", "object.item.imageItem.photo") + "</CurrentURIMetaData>").startsWith("HTTP/1.1 200"));
		assertTrue(avt(avt, "Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200"));
		assertTrue(script.await(() -> "true".equals(script.call("HUFPHOTOPLAYER", "isImageComplete", "[\"0\"]"))));
		assertEquals(View.VISIBLE, script.page.findViewById(R.id.viewPhotoPlayer).getVisibility());
		assertTrue(avt(avt, "GetTransportInfo", "").contains("<CurrentTransportState>PLAYING<"));
		assertTrue(avt(avt, "GetPositionInfo", "").contains("<TrackDuration>00:00:00<"));
		assertTrue(avt(avt, "Stop", "").startsWith("HTTP/1.1 200"));
		assertTrue(state("STOPPED"));

		// A video goes to the video player activity as a VIEW Intent of its URI.
		assertTrue(avt(avt, "SetAVTransportURI", "<CurrentURI>" + VIDEO + "</CurrentURI><CurrentURIMetaData>"
				+ didl("Trip", "object.item.videoItem.movie") + "</CurrentURIMetaData>").startsWith("HTTP/1.1 200"));
		assertTrue(avt(avt, "Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200"));
		assertTrue(state("PLAYING"));
		Intent viewed = shadowOf(script.page.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + VIDEO + " " + VideoPlayerController.class.getName(),
				viewed.getAction() + " " + viewed.getData() + " " + viewed.getComponent().getClassName());
	}

	@Test
	public void aNewDeviceIsAllowedOnceThenServedAndADeniedOneRefused() throws Exception {
		script = new PageScript();
		script.run("var dmsAt = null; hufUPnPDMS.pal.UPnPMediaServer.addListener(function (e, v) { if (e === 'DMS Start') dmsAt = v.Location; });");
		script.run("huf.DMSSettingController.setDMS()");
		assertTrue(script.await(() -> script.run("dmsAt") != null));
		String cds = script.run("dmsAt") + "/MediaServer_ContentDirectory/control";
		String browse = "<ObjectID>0</ObjectID><BrowseFlag>BrowseMetadata</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
				+ "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>";
		String phone = "FriendlyName: Phone\r\nMacAddress: 02:00:00:00:00:01\r\n";

		FutureTask<String> first = later(() -> soap(cds, "ContentDirectory", "Browse", browse, phone));
		press("Allow");
		assertTrue(first.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200"));
		assertTrue(soap(cds, "ContentDirectory", "Browse", browse, phone).startsWith("HTTP/1.1 200"));

		FutureTask<String> other = later(() -> soap(cds, "ContentDirectory", "Browse", browse, "MacAddress: 02:00:00:00:00:02\r\n"));
		press("Deny");
		String refused = other.get(10, TimeUnit.SECONDS);
		assertTrue(refused, refused.startsWith("HTTP/1.1 500") && refused.contains("<errorDescription>Access Denied</errorDescription>"));
	}

	@Test
	public void thePhotoBrowserPlaysACheckedPhotoToTheProgramsRenderer() throws Exception {
		SparkPage.newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FakeMediaProvider media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		File file = File.createTempFile("beach", ".jpg");
		byte[] bytes = "a photo's bytes".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);
		ContentValues row = new ContentValues();
		row.put("title", "Beach");
		row.put("_data", file.getPath());
		row.put("_size", bytes.length);
		row.put("mime_type", "image/jpeg");
		row.put("bucket_id", 1);
		row.put("bucket_display_name", "Camera");
		row.put("datetaken", 1700000000000L);
		media.insert(Uri.parse("content://media/external/images/media"), row);
		script = new PageScript();
		String name = "Play-to TV " + System.nanoTime();
		startRenderer(name);

		script.page.findViewById(R.id.buttonPhoto).performClick();
		script.settle();
		assertTrue(script.await(() -> "1".equals(script.run("huf.PhotoBrowserController.items.length"))));
		script.callJS("huf.PhotoBrowserController.onLongClickedItemByIndex", "0");
		script.page.findViewById(R.id.btn_playto).performClick();
		script.settle();

		ListView devices = (ListView) shadowOf(script.page.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.itemlist);
		int[] at = {-1};
		assertTrue(script.await(() -> {
			for (int i = 0; i < devices.getAdapter().getCount(); i++)
				if (name.equals(devices.getAdapter().getItem(i)))
					at[0] = i;
			return at[0] >= 0;
		}));
		devices.performItemClick(null, at[0], at[0]);
		script.settle();

		// The renderer holds the play-to page's Play until its user answers.
		press("Deny");
		assertEquals(View.VISIBLE, script.page.findViewById(R.id.viewVideoPlayerDMR).getVisibility());
		String uri = find("<CurrentURI>(.*?)</CurrentURI>", avt(script.run("huf.VideoPlayerDMRController.renderer.avt"), "GetMediaInfo", ""));
		assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:\\d+/Pictures/1\\.jpg\\?lpt=\\w+"));
		String served = http(uri, "GET " + URI.create(uri).getRawPath() + "?" + URI.create(uri).getRawQuery() + " HTTP/1.1\r\n", null);
		assertTrue(served, served.startsWith("HTTP/1.1 200"));
		assertArrayEquals(bytes, served.substring(served.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * A control point on 127.0.0.1 plays a local video of a minute here: the video player starts on it,
	 * its page run beside the main page's.
	 */
	private void playLocalVideo() throws Exception {
		SparkPage.newProcess();
		File video = File.createTempFile("trip", ".mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = mp);
		script = new PageScript();
		shadowOf(script.page.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		avt = startRenderer("Living Room") + "/MediaRenderer_AVTransport/control";
		assertTrue(avt(avt, "SetAVTransportURI", "<CurrentURI>" + Uri.fromFile(video) + "</CurrentURI><CurrentURIMetaData>"
				+ didl("Trip", "object.item.videoItem.movie") + "</CurrentURIMetaData>").startsWith("HTTP/1.1 200"));
		FutureTask<String> play = later(() -> avt(avt, "Play", "<Speed>1</Speed>"));
		press("Allow");
		assertTrue(play.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200"));
		startedPlayer();
	}

	private void startedPlayer() throws Exception {
		Intent[] started = {null};
		assertTrue(script.await(() -> (started[0] = shadowOf(script.page.getApplication()).getNextStartedActivity()) != null));
		player = new VideoPlayerScript(started[0]);
		assertTrue(player.await(() -> player.page.getCurState() == PlayerState.PLAYING));
	}

	@Test
	public void aControlPointPausesPlaysAndSeeksALocalVideoInTheVideoPlayer() throws Exception {
		playLocalVideo();
		assertTrue(avt(avt, "Pause", "").startsWith("HTTP/1.1 200"));
		assertTrue(state("PAUSED_PLAYBACK"));
		assertFalse(media.isPlaying());
		assertTrue(avt(avt, "GetTransportInfo", "").contains("<CurrentTransportState>PAUSED_PLAYBACK<"));
		assertTrue(avt(avt, "Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200"));
		assertTrue(state("PLAYING"));
		assertTrue(media.isPlaying());
		assertTrue(avt(avt, "Seek", "<Unit>REL_TIME</Unit><Target>0:00:05</Target>").startsWith("HTTP/1.1 200"));
		assertTrue(player.await(() -> media.getCurrentPosition() >= 5000));
		player.advance(500);
		String position = avt(avt, "GetPositionInfo", "");
		assertTrue(position, position.contains("<TrackDuration>00:01:00<") && position.contains("<RelTime>00:00:05<"));
	}

	@Test
	public void stopClosesTheVideoPlayerAndAClosedPlayerStopsTheRenderer() throws Exception {
		playLocalVideo();
		assertTrue(avt(avt, "Stop", "").startsWith("HTTP/1.1 200"));
		assertTrue(player.await(() -> player.page.isFinishing()));
		assertTrue(avt(avt, "GetTransportInfo", "").contains("<CurrentTransportState>STOPPED<"));
		player.close();

		// Played again, the video opens a new player; the user's Back closes it.
		assertTrue(avt(avt, "Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200"));
		startedPlayer();
		assertTrue(state("PLAYING"));
		player.page.onBackPressed();
		player.close();
		script.advance(1000);
		assertTrue(state("STOPPED"));
	}
}
