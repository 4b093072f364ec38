package com.torletro.huf4android;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * MainPage driven as the page's script drives it (BrowserHost); show() also checks the page's
 * backgrounds, which LayoutManager decodes as bitmaps.
 */
class PageHost extends BrowserHost {
	private View shown = null;

	/** Clicks the view in the page last shown, or else anywhere in the activity. */
	String click(int id) {
		View v = shown == null ? null : shown.findViewById(id);
		(v == null ? page.findViewById(id) : v).performClick();
		return lastJS();
	}

	/** The controller LayoutManager registered under name, e.g. "HUFHOMECONTROLLER". */
	PageController register(String name, String controller) {
		return (PageController) page.getJavaScriptInterface(name);
	}

	@Override
	PageController show(String name, String controller, int containerId) throws Exception {
		PageController ctrl = super.show(name, controller, containerId);
		shown = page.findViewById(containerId);
		background(ctrl.getHeadBGDrawable(), R.id.PageHeadBG);
		background(ctrl.getBGDrawable(), R.id.PageBodyBG);
		return ctrl;
	}

	/** LayoutManager decodes the page's backgrounds as bitmaps. */
	private void background(int drawable, int viewId) {
		if (drawable == -1)
			return;
		Drawable bg = shown.findViewById(viewId).getBackground();
		if (!(bg instanceof BitmapDrawable) || ((BitmapDrawable) bg).getBitmap() == null)
			throw new AssertionError(page.getResources().getResourceName(drawable) + " is no bitmap");
	}
}
