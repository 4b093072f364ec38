package com.torletro.browser;

/** A long press: onLongClickedItemByIndex(index) to the script. */
final class ItemLongPressListener implements BrowserContentView.OnItemLongPressListener {
    final ContentBrowser browser;

    ItemLongPressListener(ContentBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onItemLongPress(int index) {
        browser.mHufHost.CallJSFunction(browser.getTopBarSpec().name + ".onLongClickedItemByIndex",
                new String[] { String.valueOf(index) });
    }
}
