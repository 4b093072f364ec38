package com.torletro.browser;

/** Checks ("true") or unchecks an item of the current view. */
final class SetCheckedDataTask implements Runnable {
    final ContentBrowser browser;
    final String index;
    final String data;

    SetCheckedDataTask(ContentBrowser browser, String index, String data) {
        this.browser = browser;
        this.index = index;
        this.data = data;
    }

    @Override
    public void run() {
        if (browser.currentView != null)
            browser.currentView.setCheckedData(Integer.parseInt(index), Boolean.parseBoolean(data));
    }
}
