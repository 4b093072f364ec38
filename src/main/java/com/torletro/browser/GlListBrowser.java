package com.torletro.browser;

import android.view.ViewGroup;

import com.torletro.content.DataRenderer;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.ContentBrowserView;

/**
 * A GL list: its renderer and root view. ContentBrowser releases, pauses and dresses one when it
 * holds one; it builds none.
 */
final class GlListBrowser extends BrowserContentView {
    static final String TAG = "GlListBrowser";
    DataRenderer mDataRenderer = null;
    GLRootView mGLRootView = null;

    GlListBrowser(HufHost host, ViewGroup parent, ContentBrowserView view) {
        super(host, parent, view);
    }

    void onPause() {
        if (mGLRootView != null)
            mGLRootView.onPause();
    }

    void onResume() {
        if (mGLRootView != null)
            mGLRootView.onResume();
    }
}
