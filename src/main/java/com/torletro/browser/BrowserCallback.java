package com.torletro.browser;

/**
 * The row callbacks of a content view's adapter (a tap, a long tap); ContentBrowser clears them
 * when it switches views.
 */
public interface BrowserCallback {
	void onRowClicked(int index);

	void onRowLongClicked(int index);
}
