package com.torletro.widget;

/**
 * The top bar's look for the page's media source.
 */
public enum TopBarStyle {
    LOCAL, CLOUD
}
