package com.torletro.widget;

/** The bottom bar's save-to (download) action on the page's checked items. */
public interface DownloadHandler {
    void onDownload();
}
