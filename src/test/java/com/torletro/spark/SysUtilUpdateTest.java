package com.torletro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;

/** HUFPALSYSUTIL and HUFPALUPDATE through the bridge, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SysUtilUpdateTest {
	private static final String S = "HUFPALSYSUTIL", U = "HUFPALUPDATE";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public SparkPage p = new SparkPage();

	@Test
	public void reportsAddressesAndWifi() throws Exception {
		assertEquals("[\"127.0.0.1\"]", p.call(S, "getLocalIPList"));
		WifiManager wifi = (WifiManager) p.page.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		assertEquals("false", p.call(S, "isWifiEnabled"));
		assertEquals("" + WifiManager.WIFI_STATE_DISABLED, p.call(S, "getWifiState"));
		wifi.setWifiEnabled(true);
		assertEquals("" + WifiManager.WIFI_STATE_ENABLED, p.call(S, "getWifiState"));
		assertEquals("false", p.call(S, "isMediaScannerRunning"));

		p.call(S, "startWifiSettings", "onWifi");
		Intent settings = shadowOf(p.page).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		shadowOf(p.page).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(0, p.await("onWifi").length());
	}

	@Test
	public void scansMediaAndClampsAFutureDateTaken() throws Exception {
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		File photo = tmp.newFile("new.jpg");
		photo.setLastModified(System.currentTimeMillis() + 3600000);
		p.call(S, "scanMedia", photo.getPath(), "onScan");
		JSONObject scanned = p.awaitJSON("onScan");
		assertEquals(photo.getPath(), scanned.getString("path"));
		assertEquals("content://media/external/images/media/1", scanned.getString("uri"));
		File thumb = new File(scanned.getString("albumArtURI"));
		assertTrue(thumb.isFile());
		android.database.Cursor c = p.page.getContentResolver().query(android.net.Uri.parse(scanned.getString("uri")),
				new String[] { "datetaken" }, null, null, null);
		c.moveToFirst();
		assertTrue(c.getLong(0) <= System.currentTimeMillis());
		c.close();
		p.call(S, "deleteImageThumbnail", "id_medialibrary_image_all_1");
		assertFalse(thumb.exists());
	}

	@Test
	public void reportsHttpStatusOfAUrl() throws Exception {
		DownloadManagerTest.Server server = new DownloadManagerTest.Server();
		server.files.put("/ok", new byte[1]);
		p.call(S, "getHTTPStatus", "h1", server.url("/ok"), "onHttp");
		JSONObject ok = p.awaitJSON("onHttp");
		assertEquals("h1", ok.getString("ticket"));
		assertEquals(200, ok.getInt("statusCode"));
		p.call(S, "getHTTPStatus", "h2", server.url("/none"), "onHttp");
		assertEquals(404, p.awaitJSON("onHttp").getInt("statusCode"));
		server.socket.close();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		p.call(S, "getHTTPStatus", "h3", "http://127.0.0.1:" + closed.getLocalPort() + "/", "onHttp");
		assertEquals(-2, p.awaitJSON("onHttp").getInt("statusCode"));
	}

	@Test
	public void startsTheCameraAndReportsItsReturn() throws Exception {
		assertEquals("false", p.call(S, "captureImage"));
		assertEquals("false", p.call(S, "isVideoRecorderAvailable"));
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Still";
		shadowOf(p.page.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.STILL_IMAGE_CAMERA"), camera);
		p.call(S, "setOnCameraFinishCallback", "onCamera");
		assertEquals("true", p.call(S, "captureVideo"));
		Intent started = shadowOf(p.page).getNextStartedActivity();
		assertEquals("android.media.action.STILL_IMAGE_CAMERA", started.getAction());
		shadowOf(p.page).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(0, p.await("onCamera").length());
	}

	@Test
	public void countsLaunchesAndIgnoresAndChecksTheDevice() throws Exception {
		assertEquals("1.0", p.call(U, "getVersionName"));
		assertEquals("0", p.call(U, "getConfigOEMUpdate"));
		p.call(U, "increLaunchTimes");
		p.call(U, "ignoreUpdate");
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p.page);
		for (int i = 0; i < 100 && prefs.getInt("ignoreTimes", 0) == 0; i++)
			Thread.sleep(20);
		assertEquals(1, prefs.getInt("ignoreTimes", 0));
		assertEquals(1, prefs.getInt("launchTimes", 0));
		// The next start counts itself as a launch, since an update was ignored
		p.restart();
		assertEquals(2, prefs.getInt("launchTimes", 0));

		p.call(U, "checkDevice", "onOk", "onFail");
		assertEquals(0, p.await("onOk").length());
		// With the OEM updater off, neither check reaches the market nor answers.
		p.call(U, "autoCheck", "", "onOk", "onFail");
		p.call(U, "checkMarket", "", "onOk", "onFail");
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(1, RecordingWebView.scripts.size());
	}
}
