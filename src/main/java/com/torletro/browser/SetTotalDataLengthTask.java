package com.torletro.browser;

final class SetTotalDataLengthTask implements Runnable {
    final ContentBrowser browser;
    final int length;

    SetTotalDataLengthTask(ContentBrowser browser, int length) {
        this.browser = browser;
        this.length = length;
    }

    @Override
    public void run() {
        if (browser.currentView != null)
            browser.currentView.setTotalDataLength(length);
    }
}
