package com.torletro.layout;

/** A video browser page: what it downloads is video. */
public interface VideoBrowserPage {
}
