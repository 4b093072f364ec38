package com.torletro.browser;

final class ToggleGridAnimationTask implements Runnable {
    final ContentBrowser browser;
    final String show;

    ToggleGridAnimationTask(ContentBrowser browser, String show) {
        this.browser = browser;
        this.show = show;
    }

    @Override
    public void run() {
        if (browser.gridView != null)
            browser.gridView.toggleGridNeedsAnimation(Boolean.parseBoolean(show));
    }
}
