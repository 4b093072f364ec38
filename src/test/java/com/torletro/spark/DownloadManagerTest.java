package com.torletro.spark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads through HUFPALDOWNLOADMANAGER from a server on 127.0.0.1, as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadManagerTest {
	private static final String D = "HUFPALDOWNLOADMANAGER";
	@Rule
	public SparkPage p = new SparkPage();
	private Server server;

	/** GET answers the bytes put under the path (404 otherwise), 4 KB at a time, `pause` ms apart. */
	static class Server extends Thread {
		final ServerSocket socket;
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		volatile int pause = 0;

		Server() throws Exception {
			socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
			setDaemon(true);
			start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}

		@Override
		public void run() {
			try {
				while (true) {
					final Socket s = socket.accept();
					new Thread() {
						public void run() {
							serve(s);
						}
					}.start();
				}
			} catch (Exception closed) {
			}
		}

		private void serve(Socket s) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String path = in.readLine().split(" ")[1];
				while (in.readLine().length() > 0)
					;
				byte[] body = files.get(path);
				OutputStream out = s.getOutputStream();
				if (body == null) {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				} else {
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
					for (int i = 0; i < body.length; i += 4096, Thread.sleep(pause)) {
						out.write(body, i, Math.min(4096, body.length - i));
						out.flush();
					}
				}
				s.close();
			} catch (Exception e) {
			}
		}
	}

	@Before
	public void start() throws Exception {
		server = new Server();
	}

	@After
	public void stop() throws Exception {
		server.socket.close();
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) i;
		return b;
	}

	private void download(String path, String name, String mime, String ticket, int onExists, int interval) {
		p.call(D, "downloadMedia", server.url(path), name, mime, ticket, "" + onExists, "" + interval, "onDl", "false");
	}

	private JSONObject result(String ticket) throws Exception {
		JSONObject r;
		while ((r = p.awaitJSON("onDl")).getString("errCode").equals("102"))
			;
		assertEquals(ticket, r.getString("ticket"));
		return r;
	}

	@Test
	public void downloadsAMediaFileWithProgressAndScansIt() throws Exception {
		byte[] body = bytes(40000);
		server.files.put("/clip.mp4", body);
		server.pause = 30;
		download("/clip.mp4", "my:clip.mp4", "video/mp4", "d1", 1, 50);
		JSONObject progress = p.awaitJSON("onDl");
		assertEquals("102", progress.getString("errCode"));
		assertEquals("40000", progress.getJSONObject("msg").getString("targetSize"));
		JSONObject done = result("d1");
		assertEquals("103", done.getString("errCode"));
		assertEquals("2", done.getString("mediaType"));
		File file = new File(done.getString("filename"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "my_clip.mp4"), file);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		for (int i = 0; i < 100 && rows(file) == 0; i++)
			Thread.sleep(20);
		assertEquals(1, rows(file));
	}

	private int rows(File file) {
		Cursor c = p.page.getContentResolver().query(Uri.parse("content://media/external/video/media"), null,
				"_data=?", new String[] { file.getAbsolutePath() }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void aFileThatExistsIsSkippedRenamedOrReplaced() throws Exception {
		server.files.put("/a.jpg", bytes(100));
		download("/a.jpg", "a.jpg", "image/jpeg", "d1", 1, 0);
		File first = new File(result("d1").getString("filename"));
		download("/a.jpg", "a.jpg", "image/jpeg", "d2", 3, 0);
		JSONObject skipped = result("d2");
		assertEquals("101", skipped.getString("errCode"));
		assertEquals("99", skipped.getJSONObject("msg").getString("statusCode"));
		download("/a.jpg", "a.jpg", "image/jpeg", "d3", 2, 0);
		assertEquals(new File(first.getParent(), "a[2].jpg").getPath(), result("d3").getString("filename"));
		server.files.put("/a.jpg", bytes(50));
		download("/a.jpg", "a.jpg", "image/jpeg", "d4", 1, 0);
		assertEquals(first.getPath(), result("d4").getString("filename"));
		assertEquals(50, first.length());
	}

	@Test
	public void renamingPassesAPartialFileAndAddsNoBareDot() throws Exception {
		server.files.put("/a.mp3", bytes(100));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		Files.write(new File(dir, "b.mp3.tmp").toPath(), bytes(10));
		download("/a.mp3", "b.mp3", "audio/mpeg", "d1", 2, 0);
		assertEquals(new File(dir, "b[2].mp3").getPath(), result("d1").getString("filename"));
		download("/a.mp3", "c", "audio/mpeg", "d2", 1, 0);
		result("d2");
		download("/a.mp3", "c", "audio/mpeg", "d3", 2, 0);
		assertEquals(new File(dir, "c[2]").getPath(), result("d3").getString("filename"));
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		server.files.put("/big.mp3", bytes(400000));
		server.pause = 50;
		download("/big.mp3", "big.mp3", "audio/mpeg", "d1", 1, 50);
		JSONObject progress = p.awaitJSON("onDl");
		p.call(D, "cancel", "d1");
		File tmp = new File(progress.getString("filename") + ".tmp");
		for (int i = 0; i < 200 && tmp.exists(); i++)
			Thread.sleep(20);
		assertFalse(tmp.exists());
		assertFalse(new File(progress.getString("filename")).exists());
	}

	@Test
	public void downloadsAThumbnailOnceThenHitsTheCache() throws Exception {
		server.files.put("/t.jpg", bytes(300));
		p.call(D, "downloadThumbnail", server.url("/t.jpg"), "t1", "onDl");
		JSONObject got = result("t1");
		assertEquals("103", got.getString("errCode"));
		assertEquals("4", got.getString("mediaType"));
		assertTrue(got.getString("filename").startsWith(p.page.getExternalCacheDir() + "/thumbnails/"));
		p.call(D, "downloadThumbnail", server.url("/t.jpg"), "t2", "onDl");
		JSONObject hit = result("t2");
		assertEquals("0", hit.getString("errCode"));
		assertEquals("Hit", hit.getJSONObject("msg").getString("status"));
		assertEquals(got.getString("filename"), hit.getString("filename"));
	}

	@Test
	public void failuresAreReported() throws Exception {
		download("/none.mp4", "none.mp4", "video/mp4", "d1", 1, 0);
		JSONObject missing = result("d1");
		assertEquals("-101", missing.getString("errCode"));
		assertTrue(missing.getJSONObject("msg").getString("status").contains("404"));
		download("/none.txt", "none.txt", "text/plain", "d2", 1, 0);
		assertEquals("-105", result("d2").getString("errCode"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		download("/none.mp4", "none.mp4", "video/mp4", "d3", 1, 0);
		assertEquals("-102", result("d3").getString("errCode"));
	}
}
