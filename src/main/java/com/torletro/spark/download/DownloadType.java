package com.torletro.spark.download;

import android.os.Environment;

/** The kind of media downloaded, which picks the device's folder for it. */
public enum DownloadType {
    UNKNOWN(Environment.DIRECTORY_DOWNLOADS), MUSIC(Environment.DIRECTORY_MUSIC),
    VIDEO(Environment.DIRECTORY_MOVIES), IMAGE(Environment.DIRECTORY_PICTURES),
    /** Thumbnails for a page, kept in the app's cache (cache.FileCacheManager), no device folder. */
    THUMBNAIL(null);

    final String directory;

    DownloadType(String directory) {
        this.directory = directory;
    }
}
