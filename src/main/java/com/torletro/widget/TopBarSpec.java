package com.torletro.widget;

/**
 * What a browser page shows in its top bar; name is the page's controller in the page script
 * (e.g. "huf.VideoBrowserController"), which the bars call back.
 */
public class TopBarSpec {
    public String name = "";
}
