package com.torletro.browser;

import com.torletro.gridview.CLGLGridView;

/**
 * The grid's own events: it asks the script for its next items (endOfDataHandler), and once it
 * holds items the page shows it.
 */
final class GridItemListener implements CLGLGridView.OnGridViewListener {
    final ContentBrowser browser;

    GridItemListener(ContentBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void OnGetPreload(int start, int end) {
        browser.mHufHost.CallJSFunction(browser.getTopBarSpec().name + ".endOfDataHandler",
                new String[] { String.valueOf(start), String.valueOf(end) });
    }

    @Override
    public void OnItemCountChanged() {
        browser.showContentBrowser();
    }

    @Override
    public void OnLayout() {
        browser.mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridBrowser.refreshBackground();
            }
        });
    }
}
