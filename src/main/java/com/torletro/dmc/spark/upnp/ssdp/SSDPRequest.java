package com.torletro.dmc.spark.upnp.ssdp;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * This class is used to represent request packets of SSDP
 * 
 * @see com.torletro.dmc.spark.upnp.ssdp.SSDPPacket SSDPPacket
 */
public class SSDPRequest extends SSDPPacket {

	private static final String TAG = "SSDPRequest";
	
	/** HTTP Method: M-SEARCH */
	private String mMethod;
	
	/** The target of the request, typically "*" */
	private String mTarget;
	
	/** The HTTP version, typically HTTP/1.1 */
	private String mHttpVersion;
	
	/**
	 * Construct an SSDPRequest instance
	 * 
	 * <p>
	 * The SSDPRequest instance is constructed with empty data.
	 */
	public SSDPRequest() {
	}
	
	/**
	 * Construct an SSDPRequest instance
	 * 
	 * <p>
	 * The SSDPRequest instance will be constructed with the specified packet.
	 * 
	 * @param request The SSDP request packet 
	 * @throws SSDPException Throw while the packet is bad request
	 */
	public SSDPRequest(final String request) throws SSDPException {
		super(request);
		// This runs after the superclass parse, so mStatusLine is already filled. A packet whose
		// status line could not be read is rejected here.
		this.parseStatusLine();
	}

	/**
	 * Construct an SSDPRequest instance
	 * 
	 * <p>
	 * The SSDPRequest instance will be constructed with the specified packet.
	 * 
	 * @param request The SSDP request packet 
	 * @throws SSDPException Throw while the packet is bad request
	 */
	public SSDPRequest(final InputStream request) throws SSDPException {
		super(request);
		this.parseStatusLine();
	}
	
	/**
	 * This splits the status line on whitespace into method, target and version. For example,
	 * "M-SEARCH * HTTP/1.1" gives M-SEARCH, * and HTTP/1.1. Fewer than three tokens throws
	 * BAD_REQUEST, and extra tokens are ignored.
	 */
	private void parseStatusLine() throws SSDPException {
		if (mStatusLine == null || mStatusLine.length() == 0)
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "missing status line");
		
		StringTokenizer st = new StringTokenizer(mStatusLine);
		
		if (!st.hasMoreTokens()) {
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		}
		mMethod = st.nextToken();
		
		if (!st.hasMoreTokens()) {
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		}
		mTarget = st.nextToken();
		
		if (!st.hasMoreTokens()) {
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		}
		mHttpVersion = st.nextToken();
	}
	
}
