package com.torletro.huf4android;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * MainPage driven as the page's script drives it (BrowserHost). Until the host's LayoutManager
 * registers the page controllers, register() constructs and registers a missing one exactly as
 * LayoutManager.initPageController does, and show() shows its container as showHideViewWithAnim
 * does, backgrounds included.
 */
class PageHost extends BrowserHost {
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

	@Override
	PageController show(String name, String controller, int containerId) throws Exception {
		PageController ctrl = register(name, controller);
		shown = page.findViewById(containerId);
		shown.setVisibility(View.VISIBLE);
		shown.bringToFront();
		background(ctrl.getHeadBGDrawable(), R.id.PageHeadBG);
		background(ctrl.getBGDrawable(), R.id.PageBodyBG);
		ctrl.onAnimStartBegin();
		ctrl.onAnimStartEnd();
		ShadowLooper.idleMainLooper();
		return ctrl;
	}

	/** LayoutManager decodes the page's backgrounds as bitmaps. */
	private void background(int drawable, int viewId) {
		if (drawable == -1)
			return;
		BitmapDrawable bg = new BitmapDrawable(page.getResources(), BitmapFactory.decodeResource(page.getResources(), drawable));
		if (bg.getBitmap() == null)
			throw new AssertionError(page.getResources().getResourceName(drawable) + " is no bitmap");
		shown.findViewById(viewId).setBackground(bg);
	}
}
