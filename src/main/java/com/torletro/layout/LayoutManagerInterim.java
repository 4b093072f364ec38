package com.torletro.layout;

import com.torletro.util.BitmapEx;

/**
 * INTERIM, to be deleted when LayoutManager.java joins the build: LayoutManager cannot compile
 * until every page controller does, but ContentBrowserController reads its two static background
 * getters. Until then no page background has been loaded, so both answer null (which the browser
 * code treats as "no background"). Once the real LayoutManager is compiled, javac reports this
 * class as a duplicate.
 */
class LayoutManager {
	public static BitmapEx getCurrBG() { return null; }
	public static BitmapEx getCurrHeadBG() { return null; }
}
