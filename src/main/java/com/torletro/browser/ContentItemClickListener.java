package com.torletro.browser;

/** A tap opens: onClickedItemByIndex(index, "false") to the script. */
final class ContentItemClickListener implements BrowserContentView.OnItemClickListener {
    final ContentBrowser browser;

    ContentItemClickListener(ContentBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onItemClick(int index) {
        browser.mHufHost.CallJSFunction(browser.getTopBarSpec().name + ".onClickedItemByIndex",
                new String[] { String.valueOf(index), "false" });
    }
}
