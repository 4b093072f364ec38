package com.torletro.browser;

/**
 * The content views a browser page can show (ContentBrowser.switchBrowserView); the page script
 * names them in setBrowserType, case aside.
 */
public enum BrowserType {
    Grid, List, ListPlaylist, Group, Detail, ListAll
}
