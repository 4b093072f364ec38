package com.torletro.browser;

/** A tap opens: onClickedItemByIndex(index, "false") to the script. */
final class ItemClickListener2 implements BrowserContentView.OnItemClickListener {
    final ContentBrowser browser;

    ItemClickListener2(ContentBrowser browser, byte unused) {
        this.browser = browser;
    }

    @Override
    public void onItemClick(int index) {
        browser.mHufHost.CallJSFunction(browser.getTopBarSpec().name + ".onClickedItemByIndex",
                new String[] { String.valueOf(index), "false" });
    }
}
