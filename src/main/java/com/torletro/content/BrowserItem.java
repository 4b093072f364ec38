package com.torletro.content;

/**
 * An item of a browser page's content view: its file (a path on the device, or a URL of a media
 * server or of the cloud, http-cld://), its name (a download's folder), its title, its thumbnail,
 * its position in the view and a photo's orientation in degrees.
 */
public class BrowserItem {
    public String path;
    public String name;
    public String title = "";
    public String imagePath;
    public int position;
    public int orientation;
}
