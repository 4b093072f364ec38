/*
 * Parses an SSDP request and requires its status line to have at least three whitespace-separated
 * tokens, which are kept as method, target and HTTP version; any further tokens are ignored. Both
 * parsing constructors throw SSDPException with BAD_REQUEST when the line is missing, empty or too
 * short, so they never hand back a half-filled request. The no-argument constructor leaves all
 * three fields null.
 */
package com.torletro.dms.spark.upnp.ssdp;

import com.torletro.dms.spark.utilities.Logger;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * SSDP request packet; the status line is split into method, target and
 * HTTP version.
 */
public class SSDPRequest extends SSDPPacket {
	private static final String TAG = "SSDPRequest";
	
    private String mMethod;
    private String mTarget;
    private String mHttpVersion;

    public SSDPRequest() {
        super();
    }

    public SSDPRequest(InputStream is) throws SSDPException {
        super(is);
        parseStatusLine();
    }

    public SSDPRequest(String txt) throws SSDPException {
        super(txt);
        parseStatusLine();
    }

    private void parseStatusLine() throws SSDPException
    {
        // The base parser leaves mStatusLine null when the input has no usable first line.
        if (mStatusLine == null || mStatusLine.length() == 0)
        {
        	Logger.debug(TAG, "[parseStatusLine] missing status line!");
            throw new SSDPException("SSDPRequest", SSDPErrorCode.BAD_REQUEST, "missing status line");
        }
        // Splits on spaces, tabs and line breaks. "M-SEARCH * HTTP/1.1" gives method "M-SEARCH",
        // target "*" and version "HTTP/1.1", while "NOTIFY *" fails at the third token.
        StringTokenizer st = new StringTokenizer(mStatusLine);
        if (st.hasMoreTokens()) {
            mMethod = st.nextToken();
        } else {
        	Logger.debug(TAG, "[parseStatusLine] bad status line!");
            throw new SSDPException("SSDPRequest", SSDPErrorCode.BAD_REQUEST, "bad status line");
        }

        if (st.hasMoreTokens()) {
            mTarget = st.nextToken();
        } else {
        	Logger.debug(TAG, "[parseStatusLine] bad status line!");
            throw new SSDPException("SSDPRequest", SSDPErrorCode.BAD_REQUEST, "bad status line");
        }

        if (st.hasMoreTokens()) {
            mHttpVersion = st.nextToken();
        } else {
        	Logger.debug(TAG, "[parseStatusLine] bad status line!");
            throw new SSDPException("SSDPRequest", SSDPErrorCode.BAD_REQUEST, "bad status line");
        }
    }
}
