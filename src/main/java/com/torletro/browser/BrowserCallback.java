package com.torletro.browser;

/**
 * The row callbacks of a content view's adapter; ContentBrowser clears them when it switches views.
 */
public interface BrowserCallback {
}
