package com.torletro.core;

/**
 * Where a browser page's media come from: this device, the cloud, or the media servers at home.
 */
public enum MediaLocation {
    Local, CL_Cloud, DLNA_DMS;

    /** The name the page script reads (ContentBrowser.getMediaSourceName). */
    public final String sourceName = name();

    /** The location of that name; null for another. */
    public static MediaLocation fromString(String sourceName) {
        for (MediaLocation location : values())
            if (location.sourceName.equals(sourceName))
                return location;
        return null;
    }
}
