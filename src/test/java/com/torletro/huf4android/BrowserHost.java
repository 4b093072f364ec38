package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.gridview.CLGLGridView;
import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainPage started as the launcher starts it and driven through the bridge as the page's script
 * drives it, reading the JS calls the web view received. Until the host's LayoutManager registers
 * the browser controllers, show() does for a missing one what LayoutManager.setup and
 * initPageController do (the GL template in gl_temp, new X(host), registered under its name) and
 * shows its container as showHideViewWithAnim does.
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

	/** name: the LayoutManager's name, e.g. "HUFPHOTOBROWSERCONTROLLER"; controller: "PhotoBrowserController". */
	PageController show(String name, String controller, int containerId) throws Exception {
		Object ctrl = page.getJavaScriptInterface(name);
		if (ctrl == null) {
			ViewGroup glTemp = (ViewGroup) page.findViewById(R.id.gl_temp);
			if (glTemp.getChildCount() == 0) {
				// The template of an earlier activity of this process goes, as LayoutManager.release does.
				CLGLGridView.removeGLTemp();
				CLGLGridView.addGLTemp(page, glTemp);
			}
			ctrl = Class.forName("com.torletro.layout." + controller).getConstructor(HufHost.class).newInstance(page);
			page.addJavascriptInterface(ctrl, name);
		}
		View container = page.findViewById(containerId);
		container.setVisibility(View.VISIBLE);
		container.bringToFront();
		((PageController) ctrl).onAnimStartBegin();
		((PageController) ctrl).onAnimStartEnd();
		ShadowLooper.idleMainLooper();
		return (PageController) ctrl;
	}

	/** Leaves the page as LayoutManager does (its grid's threads stop), and ends the activity. */
	void close(PageController ctrl) {
		ctrl.onAnimLeaveBegin();
		((View) ctrl.getRootView().getParent()).setVisibility(View.GONE);
		ctrl.onAnimLeaveEnd();
		ShadowLooper.idleMainLooper();
		activity.pause().stop().destroy();
	}
}
