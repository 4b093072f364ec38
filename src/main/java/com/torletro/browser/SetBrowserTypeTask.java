package com.torletro.browser;

/**
 * Switches the page to the view the script names ("grid", "list", "listall" ...); another name
 * changes nothing.
 */
final class SetBrowserTypeTask implements Runnable {
    final ContentBrowser browser;
    final String type;

    SetBrowserTypeTask(ContentBrowser browser, String type) {
        this.browser = browser;
        this.type = type;
    }

    @Override
    public void run() {
        for (BrowserType t : BrowserType.values())
            if (t.name().equalsIgnoreCase(type))
                browser.switchBrowserView(t);
    }
}
