package com.torletro.layout;

/** A photo browser page: what it downloads is photo. */
public interface PhotoBrowserPage {
}
