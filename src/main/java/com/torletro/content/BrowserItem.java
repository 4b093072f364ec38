package com.torletro.content;

/**
 * An item of a browser page's content view: its file (a path on the device, or a URL of a media
 * server or of the cloud, http-cld://).
 */
public class BrowserItem {
    public String path;
}
