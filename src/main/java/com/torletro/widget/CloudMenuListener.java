package com.torletro.widget;

/** The bottom bar's cloud actions on the page's checked items. */
public interface CloudMenuListener {
    void onDownloadPlaylists();

    void onSyncPlaylists();

    void onDelete();
}
