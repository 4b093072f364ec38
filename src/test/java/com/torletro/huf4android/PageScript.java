package com.torletro.huf4android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.LinkedList;
import java.util.List;

/**
 * The page's own script (MainPage.html and its js/*.js) run in Rhino (HostScript) as the web view
 * would run it, against the real MainPage. A test class that uses it declares
 * {@code @Config(shadows = PageScript.Web.class)}.
 */
class PageScript extends PageHost {
	/** Hands the scripts the host evaluates to the running page. */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			super.evaluateJavascript(script, callback);
			if (HostScript.current != null)
				HostScript.current.evaluate(script);
		}
	}

	/** Starts MainPage and loads its page: the scripts in order, then the load event. */
	private final HostScript script = new HostScript(page, bridge, "MainPage.html");
	/** What the page's console.log printed. */
	final List<String> log = script.log;
	/** Answers for the page's window.prompt, in turn; null (cancel) when none is left. */
	final LinkedList<String> prompts = script.prompts;

	PageScript() throws Exception {
	}

	/** Runs js in the page as the test's own step and settles the page; returns its value as text. */
	String run(String js) {
		return script.run(js);
	}

	/** Calls the page's function (e.g. "huf.HomeController.photoBtnClicked") with JSON-able arguments. */
	String callJS(String func, Object... args) {
		return script.callJS(func, args);
	}

	/** Moves the page's clock on, firing the timers due, and settles the page. */
	void advance(long ms) {
		script.advance(ms);
	}

	/** Runs the main thread's queued work and the scripts it hands the page until both are done. */
	void settle() {
		script.settle();
	}

	@Override
	void close() {
		super.close();
		script.close();
	}
}
