package com.torletro.spark.download;

/** Why files are downloaded: thumbnails for a page, the user's own choice, or a sync. */
public enum DownloadMode {
    THUMBNAIL, MANUAL, AUTO
}
