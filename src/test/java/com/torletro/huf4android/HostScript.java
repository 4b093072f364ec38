package com.torletro.huf4android;

import android.app.Activity;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A host's page (an HTML asset and the scripts it names) run in Rhino as the host's web view would
 * run it: window.HUFBRIDGE is the host's bridge, and every script the host gives its web view
 * (CallJSFunction ...) runs here once the current one has finished; two hosts' pages run side by side. Timers run when the test
 * advances the page's clock. A test class that uses it declares
 * {@code @Config(shadows = PageScript.Web.class)}, which hands the host's scripts on.
 */
class HostScript {
	/** The running pages, by their host's web view. */
	static final java.util.Map<android.webkit.WebView, HostScript> pages = new java.util.HashMap<>();

	/** What the page's console.log printed. */
	final List<String> log = new ArrayList<String>();
	/** Answers for the page's window.prompt, in turn; null (cancel) when none is left. */
	final LinkedList<String> prompts = new LinkedList<String>();
	private final Activity host;
	private final Context cx;
	private final ScriptableObject scope;
	private final LinkedList<String> pending = new LinkedList<String>();
	private boolean running = false;

	private static final String PRELUDE =
			"var window = this, __listeners = {}, __timers = [], __now = 0, __nextTimer = 1;\n"
			+ "window.addEventListener = function (type, f) { (__listeners[type] = __listeners[type] || []).push(f); };\n"
			+ "var console = { log: function () { __page.print(Array.prototype.map.call(arguments, String).join(' ')); } };\n"
			+ "window.prompt = function (text, value) { return __page.prompt(); };\n"
			+ "function __timer(f, ms, every) { __timers.push({id: __nextTimer, f: f, at: __now + (ms || 0), every: every ? Math.max(ms || 0, 1) : 0}); return __nextTimer++; }\n"
			+ "function setTimeout(f, ms) { return __timer(f, ms, false); }\n"
			+ "function setInterval(f, ms) { return __timer(f, ms, true); }\n"
			+ "function clearTimeout(id) { __timers = __timers.filter(function (t) { return t.id !== id; }); }\n"
			+ "var clearInterval = clearTimeout;\n"
			+ "function __advance(ms) {\n"
			+ "  var end = __now + ms;\n"
			+ "  while (true) {\n"
			+ "    var next = null;\n"
			+ "    __timers.forEach(function (t) { if (t.at <= end && (next === null || t.at < next.at)) next = t; });\n"
			+ "    if (next === null) break;\n"
			+ "    __now = next.at;\n"
			+ "    if (next.every) next.at += next.every; else clearTimeout(next.id);\n"
			+ "    next.f();\n"
			+ "  }\n"
			+ "  __now = end;\n"
			+ "}\n"
			+ "function __fire(type) { (__listeners[type] || []).forEach(function (f) { f(); }); }\n";

	/** Loads the host's page: the scripts in order, then the load event. */
	HostScript(HufHost host, Object bridge, String html) throws Exception {
		pages.put(host.mWebRuntime, this);
		this.host = host;
		cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		scope = cx.initStandardObjects();
		ScriptableObject.putProperty(scope, "__page", Context.javaToJS(new Console(), scope));
		ScriptableObject.putProperty(scope, "HUFBRIDGE", Context.javaToJS(bridge, scope));
		cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
		Matcher m = Pattern.compile("<script(?: src=\"([^\"]+)\")?>(.*?)</script>", Pattern.DOTALL).matcher(asset(html));
		while (m.find())
			cx.evaluateString(scope, m.group(1) == null ? m.group(2) : asset(m.group(1)),
					m.group(1) == null ? html : m.group(1), 1, null);
		run("__fire('load')");
	}

	/** Runs js in the page as the test's own step and settles the page; returns its value as text. */
	String run(String js) {
		Object ret = cx.evaluateString(scope, js, "test", 1, null);
		settle();
		return ret == null || ret instanceof org.mozilla.javascript.Undefined ? null : Context.toString(ret);
	}

	/** Calls the page's function (e.g. "huf.HomeController.photoBtnClicked") with JSON-able arguments. */
	String callJS(String func, Object... args) {
		Object f = cx.evaluateString(scope, func, "test", 1, null);
		Object[] a = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = Context.javaToJS(args[i], scope);
		Object ret = ((Function) f).call(cx, scope, scope, a);
		settle();
		return ret == null || ret instanceof org.mozilla.javascript.Undefined ? null : Context.toString(ret);
	}

	/** Moves the page's clock on, firing the timers due, and settles the page. */
	void advance(long ms) {
		run("__advance(" + ms + ")");
	}

	/** Runs the main thread's queued work and the scripts it hands the page until both are done. */
	void settle() {
		do {
			ShadowLooper.idleMainLooper();
		} while (drain());
	}

	void close() {
		if (pages.values().remove(this))
			Context.exit();
	}

	void evaluate(String script) {
		pending.add(script);
		if (!running)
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
		try (InputStream in = host.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** What the page's console and prompt reach. */
	public class Console {
		public void print(String line) {
			log.add(line);
		}

		public String prompt() {
			return prompts.poll();
		}
	}
}
