/*
 * SSDP message model: a status line plus a header map, parsed from a stream or a string and
 * rendered back to CRLF-delimited text by getData. Parsing splits each header at its first colon,
 * upper-cases and trims the name, trims the value, and stops at the first blank line or at a line
 * with no name before a colon. Subclasses read mStatusLine directly to interpret it.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SSDPPacket {
	private static final String TAG = "SSDPPacket";
	
	private static final char CHAR_CR = 0x0d;	// \r
	private static final char CHAR_LF = 0x0a;	// \n
	private static final char CHAR_COLON = 0x3a;	// :
	private static final String STR_NL = "\r\n";	// new line for several platform
	
	protected String mStatusLine = null;
	/**
	 * Parsed names are upper-case, and getParam looks names up case-sensitively, so callers must
	 * ask for "ST" rather than "st".
	 */
	private HashMap<String, String> mParams = new HashMap<String, String>();

	public SSDPPacket() {
	}
	
	public SSDPPacket(InputStream is) {		
		parse(is);
	}
	
	public SSDPPacket(String s) {
		parse(s);
	}
	
	
	public void parse(InputStream is) {	
		BufferedInputStream bis = new BufferedInputStream(is);		
		
		// The first line is "status line"
		// - Request: implemented in the subclass
		// - Response
		// - Notification
		String firstLine = readLine(bis);
		if (firstLine != null) {
			mStatusLine = firstLine;
		
			// The header line format: "parameter name": "parameter value"
			// e.g. ST: "urn:schemas-upnp-org:device:MediaRenderer:1"
			StringBuilder headerLine = new StringBuilder(readLine(bis));	
			// The loop ends at the blank line that closes the header, or at end of stream, since
			// readLine then returns an empty string.
			while ((headerLine != null) && (headerLine.length() > 0)) {
				int pos = headerLine.indexOf(":");
				if (pos > 0) {
					try {
						setParam(headerLine.substring(0, pos).trim().toUpperCase(), headerLine.substring(pos + 1, headerLine.length()).trim());
					} catch (SSDPException e) {
						Logger.warning(TAG, e);
					}	
				} else {
					// A line with no colon, or with the colon first, ends parsing and keeps the
					// headers already read.
					return;
				}
				
				headerLine = new StringBuilder(readLine(bis));
			}
		
			// we are done with the header area
		}
	}	

	public void parse(String s) {
		// The first line is "status line"
		// - Request: implemented in the subclass
		// - Response
		// - Notification
		int lineEnd = 0;
		
		lineEnd = s.indexOf(STR_NL);
		if (lineEnd > 0) {
			mStatusLine = s.substring(0, lineEnd);
			int lineStart = lineEnd + 2;
			int sLength = s.length();
			
			// The header line format: "parameter name": "parameter value"
			// e.g. ST: "urn:schemas-upnp-org:device:MediaRenderer:1"
			while (lineStart < sLength) {
				lineEnd = s.indexOf(STR_NL, lineStart);
				
				// A final line with no terminating CRLF is dropped.
				if (lineEnd > 0) {
					String line = s.substring(lineStart, lineEnd);
					int pos = line.indexOf(CHAR_COLON);
					if (pos > 0) {
						try {
							setParam(line.substring(0, pos).trim().toUpperCase(), line.substring(pos + 1, line.length()).trim());
						} catch (SSDPException e) {
							Logger.warning(TAG, e);
						}
					} else {
						return;
					}
				} else {
					return;
				}
				
				lineStart = lineEnd + 2;
			}
		}
	}
	
	
	/**
	 * Header order follows HashMap iteration, not insertion order. A null status line still gives
	 * a leading empty line, and the final extra CRLF ends the header block.
	 */
	public String getData() {
		StringBuilder sb;
		if (mStatusLine == null) {
			sb = new StringBuilder();
		} else {
			sb = new StringBuilder(mStatusLine);
		}
		sb.append(STR_NL);
		
		Iterator <Map.Entry<String, String>> itr = getParams().entrySet().iterator();		
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			sb = sb.append(e.getKey()).append(":").append(e.getValue()).append(STR_NL);
		}

		// Append end of header
		sb.append(STR_NL);
		
		return sb.toString();
	}
	
	public String getParam(String name) {
		return mParams.get(name);
	}
	
	public boolean hasParam(String name) {
		return mParams.containsKey(name);
	}
	
	/**
	 * Rejects a null or empty name with INVALID_ARGUEMENT; setting an existing name replaces its
	 * value.
	 */
	public void setParam(String name, String value) throws SSDPException {
		if ((name == null) || (name.length() == 0)) {
			throw new SSDPException(TAG, SSDPErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
		}	
		
		mParams.put(name, value);
	}
	
	/**
	 * Returns the live map, so changes made by the caller change this packet.
	 */
	public HashMap<String, String> getParams() {
		return mParams;
	}

	/**
	 * @return status line
	 */
	public String getStatusLine() {
		return mStatusLine;
	}
	
	
	public void setStatusLine(String statusLine) {
		mStatusLine = statusLine;
	}
	
	/**
	 * Reads one byte at a time up to LF and drops every CR. It returns what it has gathered,
	 * possibly an empty string, at end of stream or after a read error.
	 */
	private String readLine(BufferedInputStream bis) {
		ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
		byte[] readBuf = new byte[1];
		
		try {	
			int readLen = bis.read(readBuf);		
			while (readLen > 0) {
				if (readBuf[0] == CHAR_LF) {
					break;
				} else if (readBuf[0] != CHAR_CR) {
					lineBuf.write(readBuf[0]);
				}
				readLen = bis.read(readBuf);
			}
		} catch (InterruptedIOException e) { 
		} catch (IOException e) { 	
			Logger.warning(TAG, e);
		}
		return lineBuf.toString();
	}
}
