/*
 * A checked exception for SSDP failures that carries a tag and an error code; the two-argument
 * constructor uses UNKNOWN as the code.
 */
package com.torletro.dmc.spark.upnp.ssdp;

public class SSDPException extends Exception {
    String mTag;
    SSDPErrorCode mErrorCode;

    public SSDPException(String tag, SSDPErrorCode code, String msg) {
        super(msg);
        mTag = tag;
        mErrorCode = code;
    }

    public SSDPException(String tag, String msg) {
        this(tag, SSDPErrorCode.UNKNOWN, msg);
    }
}
