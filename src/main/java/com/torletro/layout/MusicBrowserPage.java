package com.torletro.layout;

/** A music browser page: what it downloads is music. */
public interface MusicBrowserPage {
}
