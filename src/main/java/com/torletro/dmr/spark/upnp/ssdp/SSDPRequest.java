/*
 * Request form of an SSDP packet whose parsing constructors also check the status line. The line
 * is split on whitespace into method, target and version, as in "M-SEARCH * HTTP/1.1", and any
 * tokens after the third are ignored. A missing status line or one with fewer than three tokens
 * throws BAD_REQUEST, so a constructed parsed request always has all three parts. The no-argument
 * constructor skips the check and is used to build outgoing NOTIFY messages.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.utilities.Logger;

import java.io.InputStream;
import java.util.StringTokenizer;

public class SSDPRequest extends SSDPPacket {
	private static final String TAG = "SSDPRequest";

	private String mMethod;
	private String mTarget;
	private String mHttpVersion;

	public SSDPRequest() {
	}

	public SSDPRequest(String s) throws SSDPException {
		super(s);
		parseStatusLine();
	}
	
	public SSDPRequest(InputStream is) throws SSDPException {
		super(is);
		parseStatusLine();
	}
	
	private void parseStatusLine() throws SSDPException {
		if ((mStatusLine == null) || (mStatusLine.length() == 0)) {
			Logger.debug(TAG, "[parseStatusLine] missing status line!");
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "missing status line");
		}
		
		StringTokenizer st = new StringTokenizer(mStatusLine);
		if (!st.hasMoreTokens()) {
			Logger.debug(TAG, "[parseStatusLine] bad status line!");
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		}	
		mMethod = st.nextToken();
		
		if (!st.hasMoreTokens()) {
			Logger.debug(TAG, "[parseStatusLine] bad status line!");
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		}			
		mTarget = st.nextToken();
		
		if (!st.hasMoreTokens()) {
			Logger.debug(TAG, "[parseStatusLine] bad status line!");
			
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		}			
		mHttpVersion = st.nextToken();
	}
}
