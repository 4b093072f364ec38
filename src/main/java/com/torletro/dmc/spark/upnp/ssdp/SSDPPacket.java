package com.torletro.dmc.spark.upnp.ssdp;

import com.torletro.dmc.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The SSDP Packet definition
 * 
 * <p>
 * The SSDP packet follows the syntax of HTTPU/HTTPMU packet and the format is like:
 * 
 * <p>
 * M-SEARCH * HTTP/1.1<br>
 * HOST: 239.255.255.250:1900<br>
 * MAN: "ssdp:discover"<br>
 * MX: 5<br>
 * ST: upnp:rootdevice<br>
 * (a sequence of header lines; each terminated by a CRLF and followed by another
 * CRLF)<br>
 * 
 * @see com.torletro.dmc.spark.upnp.ssdp.SSDPRequest SSDPRequest
 */
public class SSDPPacket {
	
	/**
	 * CRLF separates the status line and each header, and a second CRLF ends the header block.
	 */
	private static final String STR_NL = "\r\n";
	private static final char CHAR_COLON = ':';
	private static final char CHAR_LF = '\n'; 
	private static final char CHAR_CR = '\r';
	
	private static final String TAG = "SSDPPacket";
	
	/**
	 * The status line of the SSDP Packet
	 * <p>
	 * HTTP-style start-line, REQUEST-LINE vs. STATUS-LINE
	 */
	protected String mStatusLine = null;
	
	/**
	 * Header names map to values, and a repeated name keeps only the last value. Parsed names are
	 * upper-cased, so lookups must use upper-case keys.
	 */
	private HashMap<String,String> mParams = new HashMap<String,String>();
	
	/**
	 * Construct an SSDPPacket instance
	 * <p>
	 * The SSDPPacket instance is constructed with empty status line and parameter set.
	 */
	public SSDPPacket() {
	}
	
	/**
	 * Construct an SSDPPacket instance
	 * 
	 * <p>
	 * The SSDPPacket instance will be constructed with the specified data.
	 * 
	 * @param response The raw data to be parsed
	 */
	public SSDPPacket(final String response) {
		this.parse(response);
	}

	/**
	 * Construct an SSDPPacket instance
	 * 
	 * <p>
	 * The SSDPPacket instance will be constructed with the specified data.
	 * 
	 * @param res The raw data to be parsed
	 */
	public SSDPPacket(final InputStream res) {
		this.parse(res);
	}
	
	/**
	 * Parse raw data
	 * 
	 * <p>
	 * Parse raw data (from the SSDP socket) to extract the status line and parameters in the SSDP packet.
	 * 
	 * @param res The raw data to be parsed
	 */
	public void parse(final InputStream res) {
		// Buffered because readLine pulls one byte per read call.
		BufferedInputStream in = new BufferedInputStream(res);
		
		// HTTP/1.1 200 OK
		String status = this.readLine(in);
		if (status == null) return;
		mStatusLine = status;
		
		// readLine returns an empty string, not null, at end of stream. Both the blank line after
		// the headers and a closed stream therefore end this loop.
		StringBuilder nextLine = new StringBuilder(this.readLine(in));
		while (nextLine != null && nextLine.length() > 0) {
			int index = nextLine.indexOf(":");
			// A line with no colon, or with a colon at position 0, stops parsing, and any later
			// lines are left unread.
			if (index <= 0) return;
			
			try {
				// Locale.US keeps the upper-casing of header names independent of the device's
				// default locale.
				this.setParam(nextLine.substring(0, index).trim().toUpperCase(Locale.US),
						nextLine.substring(index + 1, nextLine.length()).trim());
			} catch (SSDPException e) {
				Logger.warning(TAG, e);
			}
			
			nextLine = new StringBuilder(this.readLine(in));
		}
	}
	
	/**
	 * Parse raw data
	 * 
	 * <p>
	 * Parse raw data (from the SSDP socket) to extract the status line and parameters in the SSDP packet.
	 * 
	 * @param res The raw data to be parsed
	 */
	public void parse(final String res) {
		// HTTP/1.1 200 OK
		int index = res.indexOf(STR_NL);
		// index > 0 also rejects an empty first line. With no CRLF at all, the status line stays
		// null and nothing else is parsed.
		if (index > 0) {
			mStatusLine = res.substring(0, index);
		} else { return; }
		
		int length = res.length();
		// This skips the CRLF. For "M-SEARCH * HTTP/1.1\r\nMX: 5\r\n\r\n", the status line ends at
		// 19 and the headers start at 21. "MX: 5" is stored as MX=5, and the empty line found at
		// 28 stops the loop.
		index += 2;
		while (index < length) {
			int next = res.indexOf(STR_NL, index);
			// A trailing line that is not ended by CRLF is dropped.
			if (next <= 0) { return; }
			
			String nextLine = res.substring(index, next);
			int pidx = nextLine.indexOf(CHAR_COLON);
			if (pidx <= 0) { return; }
			
			try {
				this.setParam(nextLine.substring(0, pidx).trim().toUpperCase(Locale.US),
						nextLine.substring(pidx + 1, nextLine.length()).trim());
			} catch (SSDPException e) {
				Logger.warning(TAG, e);
			}
			
			index = next + STR_NL.length();
		}
	}
	
	/**
	 * Get the raw SSDP packet
	 * 
	 * <p>
	 * Get the raw packet by the status line and parameters.
	 */
	public String getData() {
		// A null status line yields output that starts with a bare CRLF.
		StringBuilder data = (mStatusLine == null) ?  new StringBuilder() : new StringBuilder(mStatusLine);
		data.append(STR_NL);
		
		// HashMap order is unspecified, so headers may come out in a different order than they
		// were parsed or set.
		Iterator<Map.Entry<String, String>> itr = this.getParams().entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			data = data.append(e.getKey()).append(CHAR_COLON).append(e.getValue()).append(STR_NL);
		}
		// The extra CRLF ends the header block.
		data.append(STR_NL);
		
		return data.toString();
	}
	
	/**
	 * Get the parameter by the specified key 
	 * @param key The key of the specified parameter
	 * @return The value of the parameter; null if the specified parameter does not exist
	 */
	public String getParam(final String key) {
		return mParams.get(key);
	}
	
	/**
	 * The specified parameter is already set or not
	 * @param key The key of the specified parameter
	 * @return true if the specified parameter is already set; false otherwise 
	 */
	public boolean hasParam(final String key) {
		return mParams.containsKey(key);
	}
	
	/**
	 * Set a parameter to the SSDP packet
	 * @param name The name of the parameter
	 * @param value The value of the parameter
	 * @throws SSDPException Thrown when the name is null or empty
	 */
	public void setParam(final String name, final String value) throws SSDPException {
		if (name == null || name.length() == 0) throw new SSDPException(TAG,
				SSDPErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
		mParams.put(name, value);
	}
	
	/** Get all parameters */
	public HashMap<String,String> getParams() {
		// This returns the live map, so changes made through it alter this packet.
		return mParams;
	}
	
	/** Get the status line of the SSDP packet */
	public String getStatusLine() {
		return mStatusLine;
	}

	/**
	 * Set the status line of the SSDP packet
	 * @param status The status line to be set
	 */
	public void setStatusLine(final String status) {
		mStatusLine = status;
	}

	private String readLine(final BufferedInputStream in) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		try {
			byte read[] = new byte[1];
			int n = in.read(read);
			
			// This stops at LF or at end of stream. CR bytes are dropped wherever they occur, so
			// both CRLF and bare LF line endings are accepted.
			while (n > 0 && read[0] != CHAR_LF) {
				if (read[0] != CHAR_CR) buf.write(read[0]);
				n = in.read(read);
			}
		} catch (InterruptedIOException e) {
			// fall through and return what has been read so far
		} catch (IOException e) {
			Logger.warning(TAG, e);
		}
		
		// Bytes are decoded with the platform default charset.
		return buf.toString();
	}
	
}
