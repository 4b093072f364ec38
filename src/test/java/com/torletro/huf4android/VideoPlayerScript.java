package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torletro.layout.VideoPlayerController;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The video player started by its Intent with its page (VideoPlayer.html and its script) run in
 * Rhino as PageScript runs MainPage's: the page reaches the host through its bridge, and the
 * scripts the host gives the web view run here. A test class that uses it declares
 * {@code @Config(shadows = VideoPlayerScript.Web.class)}.
 */
class VideoPlayerScript {
	private static VideoPlayerScript current;

	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			super.evaluateJavascript(script, callback);
			if (current != null)
				current.evaluate(script);
		}
	}

	final ActivityController<VideoPlayerController> activity;
	final VideoPlayerController page;
	final HufHost.HufBridge bridge;
	/** What the page's console printed. */
	final LinkedList<String> log = new LinkedList<String>();
	private final Context cx;
	private final ScriptableObject scope;
	private final LinkedList<String> pending = new LinkedList<String>();
	private boolean running = false;

	/** Views the video as the system's ACTION_VIEW Intent does. */
	VideoPlayerScript(File video) throws Exception {
		this(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4"));
	}

	VideoPlayerScript(Intent intent) throws Exception {
		current = this;
		activity = Robolectric.buildActivity(VideoPlayerController.class, intent).setup();
		page = activity.get();
		bridge = (HufHost.HufBridge) shadowOf((WebView) page.mWebRuntime)
				.getJavascriptInterface(HufHost.BRIDGE_NAME);
		cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		scope = cx.initStandardObjects();
		ScriptableObject.putProperty(scope, "__page", Context.javaToJS(this, scope));
		ScriptableObject.putProperty(scope, "HUFBRIDGE", Context.javaToJS(bridge, scope));
		cx.evaluateString(scope, PageScript.PRELUDE, "prelude", 1, null);
		String html = asset("VideoPlayer.html");
		Matcher m = Pattern.compile("<script(?: src=\"([^\"]+)\")?>(.*?)</script>", Pattern.DOTALL).matcher(html);
		while (m.find())
			cx.evaluateString(scope, m.group(1) == null ? m.group(2) : asset(m.group(1)),
					m.group(1) == null ? "VideoPlayer.html" : m.group(1), 1, null);
		run("__fire('load')");
	}

	/** The page's HUFBRIDGE.callNative(name, method, argsJSON), settled. */
	String bridgeCall(String name, String method, String argsJSON) {
		String ret = bridge.callNative(name, method, argsJSON);
		settle();
		return ret;
	}

	/** The page's console. */
	public void print(String line) {
		log.add(line);
	}

	public String prompt() {
		return null;
	}

	/** Runs js in the page and settles the page; returns its value as text. */
	String run(String js) {
		Object ret = cx.evaluateString(scope, js, "test", 1, null);
		settle();
		return ret == null || ret instanceof org.mozilla.javascript.Undefined ? null : Context.toString(ret);
	}

	/** Moves the main looper's clock and the page's on by ms, settling both. */
	void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
		run("__advance(" + ms + ")");
	}

	/** Waits (at most 5 s) for the player's threads until the condition holds, settling the page. */
	boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			settle();
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	void click(int id) {
		page.findViewById(id).performClick();
		settle();
	}

	boolean shown(int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void settle() {
		if (scope == null)
			return;
		do {
			ShadowLooper.idleMainLooper();
		} while (drain());
	}

	void close() {
		if (!page.isDestroyed())
			activity.pause().stop().destroy();
		current = null;
		Context.exit();
	}

	private void evaluate(String script) {
		pending.add(script);
		if (!running && scope != null)
			drain();
	}

	private boolean drain() {
		boolean ran = false;
		running = true;
		try {
			String next;
			while ((next = pending.poll()) != null) {
				cx.evaluateString(scope, next, "host", 1, null);
				ran = true;
			}
		} finally {
			running = false;
		}
		return ran;
	}

	private String asset(String name) throws Exception {
		try (InputStream in = page.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}
}
