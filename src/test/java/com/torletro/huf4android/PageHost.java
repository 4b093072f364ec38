package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.torletro.layout.PageController;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * MainPage started as the launcher starts it, driven as the page's script drives it: through the
 * bridge, reading the JS calls the web view received. Until the host's LayoutManager registers the
 * page controllers, show() constructs and registers a missing one exactly as
 * LayoutManager.initPageController does and shows its container as showHideViewWithAnim does.
 */
class PageHost {
	final MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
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

	private View shown = null;

	/** Clicks the view in the page last shown, or else anywhere in the activity. */
	String click(int id) {
		View v = shown == null ? null : shown.findViewById(id);
		(v == null ? page.findViewById(id) : v).performClick();
		return lastJS();
	}

	/** name: the LayoutManager's name, e.g. "HUFHOMECONTROLLER"; controller: "HomeController". */
	PageController register(String name, String controller) throws Exception {
		Object ctrl = page.getJavaScriptInterface(name);
		if (ctrl == null) {
			// new X(host), or for the photo player new X(host, photoPlayer, its SurfaceView).
			Constructor<?> c = Class.forName("com.torletro.layout." + controller).getConstructors()[0];
			if (c.getParameterTypes().length == 1) {
				ctrl = c.newInstance(page);
			} else {
				Object player = page.getJavaScriptInterface("HUFPHOTOPLAYER");
				Field view = player.getClass().getDeclaredField("mSurfaceView");
				ctrl = c.newInstance(page, player, view.get(player));
			}
			page.addJavascriptInterface(ctrl, name);
		}
		return (PageController) ctrl;
	}

	PageController show(String name, String controller, int containerId) throws Exception {
		PageController ctrl = register(name, controller);
		shown = page.findViewById(containerId);
		shown.setVisibility(View.VISIBLE);
		shown.bringToFront();
		ctrl.onAnimStartBegin();
		ctrl.onAnimStartEnd();
		ShadowLooper.idleMainLooper();
		return ctrl;
	}
}
