package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainPage started as the launcher starts it and driven through the bridge as the page's script
 * drives it, reading the JS calls the web view received.
 */
class BrowserHost {
	final ActivityController<MainPage> activity = Robolectric.buildActivity(MainPage.class).setup();
	final MainPage page = activity.get();
	final ShadowWebView web = shadowOf((WebView) page.mWebRuntime);
	final HufHost.HufBridge bridge = (HufHost.HufBridge) web.getJavascriptInterface(HufHost.BRIDGE_NAME);

	/** The page's HUFBRIDGE.callNative(name, method, argsJSON), with the queued UI work run. */
	String call(String name, String method, String argsJSON) {
		String ret = bridge.callNative(name, method, argsJSON);
		ShadowLooper.idleMainLooper();
		return ret;
	}

	/** The last JS call the page received, as func(args). */
	String lastJS() {
		ShadowLooper.idleMainLooper();
		String js = web.getLastEvaluatedJavascript();
		return js == null ? null : js.substring("try { ".length(), js.indexOf("; } catch(e)"));
	}

	/** Waits (at most 10 s) for the grid's threads until the condition holds. */
	boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	boolean awaitJS(final String js) throws Exception {
		return await(() -> js.equals(lastJS()));
	}

	String click(View root, int id) {
		root.findViewById(id).performClick();
		return lastJS();
	}

	/**
	 * Shows a page as the script does (HUFLAYOUTMANAGER.setNewView, showHideViewWithAnim) and
	 * returns its controller. name: the LayoutManager's name, e.g. "HUFPHOTOBROWSERCONTROLLER";
	 * controller: "PhotoBrowserController", whose view name is "PhotoBrowser".
	 */
	PageController show(String name, String controller, int containerId) throws Exception {
		String view = controller.substring(0, controller.length() - "Controller".length());
		call("HUFLAYOUTMANAGER", "setNewView", "[\"" + view + "\"]");
		call("HUFLAYOUTMANAGER", "showHideViewWithAnim", "[]");
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return (PageController) page.getJavaScriptInterface(name);
	}

	/** Turns the device: MainPage handles the change itself (the manifest's configChanges). */
	void rotate() {
		Configuration c = new Configuration(page.getResources().getConfiguration());
		c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		activity.configurationChange(c);
		ShadowLooper.idleMainLooper();
	}

	/** Ends the activity, which releases the pages. */
	void close() {
		activity.pause().stop().destroy();
	}
}
