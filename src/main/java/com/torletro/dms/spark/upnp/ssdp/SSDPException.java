/*
 * Checked exception holding a tag and an SSDPErrorCode beside its message; the two-argument
 * constructor defaults the code to UNKNOWN.
 */
package com.torletro.dms.spark.upnp.ssdp;

public class SSDPException extends Exception {
	
	String		mTag;
	SSDPErrorCode	mErrorCode;
	
	public SSDPException(String tag, SSDPErrorCode errorCode, String msg) {
		super(msg);
		
		mTag		= tag;
		mErrorCode	= errorCode;
	}
	
	public SSDPException(String tag, String msg) {
		this(tag, SSDPErrorCode.UNKNOWN, msg);
	}
}
