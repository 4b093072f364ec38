package com.torletro.spark.dlna.common;

/**
 * The kind of source a download comes from; the media servers at home.
 */
public enum SourceType {
    DLNA_DMS
}
