package com.torletro.browser;

import android.util.Log;

import org.json.JSONException;

/** Hands a batch of items from the script to the current view. */
final class AddDataTask implements Runnable {
    final ContentBrowser browser;
    final boolean showEditable;
    final int index;
    final String data;

    AddDataTask(ContentBrowser browser, boolean showEditable, int index, String data) {
        this.browser = browser;
        this.showEditable = showEditable;
        this.index = index;
        this.data = data;
    }

    @Override
    public void run() {
        if (browser.currentView == null)
            return;
        try {
            browser.currentView.addData(showEditable, index, data);
        } catch (JSONException e) {
            Log.e(ContentBrowser.TAG, "addData: " + data, e);
        }
    }
}
