package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.powerdvd.PDA111031_02.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	private ActivityController<MainPage> activity;
	private MainPage page;
	private ShadowWebView web;
	private HufHost.HufBridge bridge;

	/** A plug-in with the parameter types the page's calls must be converted to. */
	public static class Probe {
		public String got;
		public String take(int i, float f, boolean b, String s, String[] a) {
			got = i + "|" + f + "|" + b + "|" + s + "|" + a.length + a[1];
			return "done";
		}
		public void fail() { throw new IllegalStateException("no"); }
		public String pick(int i) { return "int"; }
		public String pick(double d) { return "double"; }
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainPage.class).setup();
		page = activity.get();
		web = shadowOf((WebView) page.mWebRuntime);
		bridge = (HufHost.HufBridge) web.getJavascriptInterface(HufHost.BRIDGE_NAME);
	}

	@After
	public void end() {
		activity.pause().stop().destroy();
	}

	@Test
	public void startsWithLayoutAndPage() {
		assertNotNull(page.findViewById(R.id.activity_main));
		assertNotNull(page.findViewById(R.id.gl_temp));
		assertNotNull(page.findViewById(R.id.viewHome));
		assertNotNull(page.findViewById(R.id.viewMusicPlayer));
		assertTrue(page.mWebRuntime.getParent() instanceof ViewGroup);
		assertEquals("file:///android_asset/MainPage.html", web.getLastLoadedUrl());
		assertTrue(page.mWebRuntime.getSettings().getJavaScriptEnabled());
		assertTrue(bridge.loadPlugins().contains("\"HUFPIPECONTROLLER\":["));
	}

	@Test
	public void bridgeConvertsArgumentsAndAnswersUnknownWithNull() {
		Probe probe = new Probe();
		page.addJavascriptInterface(probe, "PROBE");
		assertEquals("done", bridge.callNative("PROBE", "take", "[3, 2.5, true, 7, [\"a\", \"b\"]]"));
		assertEquals("3|2.5|true|7|2b", probe.got);
		assertEquals("double", bridge.callNative("PROBE", "pick", "[0.5]"));
		assertEquals("", bridge.callNative("HUFPIPECONTROLLER", "setVideoPipeId", "[\"12\"]"));
		assertEquals("12", bridge.callNative("HUFPIPECONTROLLER", "getVideoPipeId", "[]"));
		assertNull(bridge.callNative("NOSUCH", "take", "[]"));
		assertNull(bridge.callNative("PROBE", "nosuch", "[]"));
		assertNull(bridge.callNative("PROBE", "take", "[\"x\", 1, true, \"s\", []]"));
		assertNull(bridge.callNative("PROBE", "fail", "[]"));
	}

	@Test
	public void jsCallsReachTheWebViewInOrder() {
		page.CallJSFunction("huf.LayoutManager.animEndCallback", null);
		ShadowLooper.idleMainLooper();
		assertEquals("try { huf.LayoutManager.animEndCallback(); } catch(e) { console.log(e); }",
				web.getLastEvaluatedJavascript());
		page.CallJSFunction(null, new String[] {"x"});
		page.AddJSFunction("a", new String[] {"it's \"q\"", null});
		ShadowLooper.idleMainLooper();
		assertEquals("try { a(\"it's \\\"q\\\"\",null); } catch(e) { console.log(e); }",
				web.getLastEvaluatedJavascript());
		page.InsertJSFunction("b", null);
		ShadowLooper.idleMainLooper();
		assertEquals("try { b(); } catch(e) { console.log(e); }", web.getLastEvaluatedJavascript());
	}
}
