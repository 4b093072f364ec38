package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The page's dialogs (HUFPALWIDGET) and core (HUFPALCORE), called through the host's bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PalWidgetCoreTest {
	private static final String BUTTONS = "[\"Title\", \"Message\", \"true\", \"[{\\\"text\\\":\\\"OK\\\"},{\\\"text\\\":\\\"Cancel\\\"}]\"]";
	private final BrowserHost host = new BrowserHost();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void dialogShowsHidesAndAnswersWithTheButtonsIndex() {
		assertEquals("", host.call("HUFPALWIDGET", "showDialog", BUTTONS));
		assertEquals("true", host.call("HUFPALWIDGET", "isVisible", "[]"));
		assertEquals("", host.call("HUFPALWIDGET", "hideDialog", "[]"));
		assertEquals("false", host.call("HUFPALWIDGET", "isVisible", "[]"));

		host.call("HUFPALWIDGET", "showDialog", BUTTONS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Message", ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());
		((ViewGroup) dialog.findViewById(R.id.dialogButtons)).getChildAt(0).performClick();
		assertEquals("huf.pal.onDlgJAVACallback(\"0\")", host.lastJS());
		assertEquals("false", host.call("HUFPALWIDGET", "isVisible", "[]"));
	}

	@Test
	public void cancellingTheDialogAnswersWithTheCancelButtonsIndex() {
		host.call("HUFPALWIDGET", "showDialog", BUTTONS);
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("huf.pal.onDlgJAVACallback(\"1\")", host.lastJS());
	}

	@Test
	public void coreAnswersTheDeviceTheSystemAndARequest() throws Exception {
		Settings.Secure.putString(host.page.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		assertEquals("device-1", host.call("HUFPALCORE", "getDeviceID", "[]"));
		assertEquals("35", host.call("HUFPALCORE", "getOSVersion", "[]"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					+ " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			host.call("HUFPALCORE", "sendXmlHttpRequest", "[7, \"" + url + "\", \"POST\", \"text/plain\", \"ping\", \"{\\\"X-Test\\\":\\\"yes\\\"}\"]");
			assertTrue(host.awaitJS("huf.pal._httpCallback(\"7\",\"200\",\"got ping yes\")"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRequestNoServerAnswersIsAnsweredWith500() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		host.call("HUFPALCORE", "sendXmlHttpRequest", "[8, \"http://127.0.0.1:" + port + "/\", \"GET\", \"\", \"\", \"{}\"]");
		assertTrue(host.awaitJS("huf.pal._httpCallback(\"8\",\"500\",\"\")"));
	}
}
