package com.torletro.browser;

import com.torletro.huf4android.HufHost;

/**
 * Waits, off the UI thread, until the current view is ready (deactivate wakes it when it drops the
 * view), then shows the browser on the UI thread (ShowContentBrowserRunnable).
 */
final class ShowContentBrowserTask implements Runnable {
    final ContentBrowser browser;

    ShowContentBrowserTask(ContentBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void run() {
        synchronized (browser.lock) {
            while (browser.currentView != null && !browser.currentView.isReady()) {
                try {
                    browser.lock.wait(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (browser.currentView == null)
                return;
        }
        HufHost.runOnUiThread(browser.mHufHost, new ShowContentBrowserRunnable(this));
    }
}
