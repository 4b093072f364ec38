package com.torletro.browser;

/** A tap in check mode: onClickedItemByIndex(index, checked) to the script, which toggles it. */
final class ItemCheckListener implements BrowserContentView.OnItemCheckListener {
    final ContentBrowser browser;

    ItemCheckListener(ContentBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onItemCheck(int index, boolean checked) {
        browser.mHufHost.CallJSFunction(browser.getTopBarSpec().name + ".onClickedItemByIndex",
                new String[] { String.valueOf(index), String.valueOf(checked) });
    }
}
