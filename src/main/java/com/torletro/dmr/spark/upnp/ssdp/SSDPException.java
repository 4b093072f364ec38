/*
 * Checked exception for SSDP failures; it keeps a source tag and an error code, and UNKNOWN is the
 * code when none is given.
 */
package com.torletro.dmr.spark.upnp.ssdp;

public class SSDPException extends Exception {
	String mTag;
	SSDPErrorCode mErrorCode;
	
	public SSDPException(String tag, SSDPErrorCode errorCode, String msg) {
		super(msg);
		mTag = tag;
		mErrorCode = errorCode;
	}
	
	public SSDPException(String tag, String msg) {
		this(tag, SSDPErrorCode.UNKNOWN, msg);
	}
}
