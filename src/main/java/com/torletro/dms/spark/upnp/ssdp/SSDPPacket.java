/*
 * Holds an SSDP message as a status line plus a map of header fields. The map is filled by parsing
 * a string or a stream, or by setParam, and getData writes the message back out as text. Both
 * parsers take the first line as the status line. They then read "NAME: value" lines, upper-casing
 * names and trimming values, until a blank line, a line with no colon or a line starting with a
 * colon. Header order is not kept, because the fields live in a HashMap.
 */
package com.torletro.dms.spark.upnp.ssdp;

import com.torletro.dms.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SSDP packet: a status line followed by "NAME: value" header parameters.
 */
public class SSDPPacket
{
	private static final String TAG = "SSDPPacket";

    private static final char CHAR_CR = '\r';
    private static final char CHAR_LF = '\n';
    private static final char CHAR_COLON = ':';
    private static final String STR_NL = "\r\n";

    /**
     * Parsed names are upper-case, so getParam and hasParam need upper-case names for parsed
     * fields; setParam stores a name exactly as given.
     */
    private HashMap<String, String> mParams;
    protected String mStatusLine;

    public SSDPPacket() {
        mStatusLine = null;
        mParams = new HashMap<String, String>();
    }

    public SSDPPacket(InputStream is) {
        this();
        parse(is);
    }

    public SSDPPacket(String txt) {
        this();
        parse(txt);
    }

    public void parse(InputStream in) {
        BufferedInputStream bis = new BufferedInputStream(in);
        // readLine returns an empty string rather than null at end of stream, so an empty stream
        // leaves a blank status line instead of taking the early return.
        String line = readLine(bis);
        if (line != null)
            mStatusLine = line;
        else
            return; /* Assume bad request message */

        // Parsing stops at the first empty line, which is both the header terminator and what
        // readLine yields at end of stream.
        StringBuilder sb = new StringBuilder(readLine(bis));
        while (sb != null && sb.length() > 0) {
            // The first colon splits the line, so "ST: ssdp:all" gives name "ST" and value
            // "ssdp:all".
            int sep = sb.indexOf(":");
            if (sep <= 0)
                break; /* Assume bad request message */
            try {
                setParam(sb.substring(0, sep).trim().toUpperCase(),
                        sb.substring(sep + 1, sb.length()).trim());
            } catch (SSDPException e) {
            	Logger.warning(TAG, e);
            }
            sb = new StringBuilder(readLine(bis));
        }
    }

    public void parse(String text) {
        int head = 0;
        int tail = text.indexOf(STR_NL);
        // tail must be above zero. A missing CRLF (-1), or one at index 0, leaves the status line
        // null and parses no fields.
        if (tail > 0)
            mStatusLine = text.substring(head, tail);
        else
            return; /* Assume bad request message */

        int len = text.length();
        head = tail + 2;
        // For "M-SEARCH * HTTP/1.1\r\nST: ssdp:all\r\n\r\n", tail is 19 and head becomes 21. The
        // next CRLF is at 33, giving the line "ST: ssdp:all". head then moves to 35, where the
        // blank line yields "", which has no colon and ends the loop.
        for (; head < len; head = tail + 2) {
            tail = text.indexOf(STR_NL, head);
            // A final line with no trailing CRLF is not parsed.
            if (tail <= 0)
                break; /* Assume bad request message */
            String line = text.substring(head, tail);
            int sep = line.indexOf(CHAR_COLON);
            if (sep <= 0)
                break; /* Assume bad request message */

            try {
                setParam(line.substring(0, sep).trim().toUpperCase(),
                        line.substring(sep + 1, line.length()).trim());
            } catch (SSDPException e) {
            	Logger.warning(TAG, e);
            }
        }
    }

    public String getData() {
        StringBuilder sb;
        if (mStatusLine == null)
            sb = new StringBuilder();
        else
            sb = new StringBuilder(mStatusLine);
        // A null status line still yields this CRLF, so the output then starts with an empty line.
        sb.append(STR_NL);

        Iterator<Map.Entry<String, String>> i = getParams().entrySet().iterator();
        Map.Entry<String, String> e;
        while (i.hasNext()) {
            e = i.next();
            // Each field is written as NAME:value with no space after the colon, in HashMap
            // iteration order.
            sb = sb.append(e.getKey()).append(":").append(e.getValue()).append(
                    STR_NL);
        }

        sb.append(STR_NL); // blank line ends the header block
        return sb.toString();
    }

    public String getParam(String name) {
        return mParams.get(name);
    }

    public boolean hasParam(String name) {
        return mParams.containsKey(name);
    }

    public void setParam(String name, String value) throws SSDPException {
        if (name == null || name.length() == 0)
            throw new SSDPException("SSDPPacket", SSDPErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");

        mParams.put(name, value);
    }

    /**
     * Returns the live map, so changes made by callers alter this packet.
     */
    public HashMap<String, String> getParams() {
        return mParams;
    }

    public String getStatusLine() {
        return mStatusLine;
    }

    public void setStatusLine(String statusLine) {
        mStatusLine = statusLine;
    }

    /**
     * Reads one byte at a time, so the stream is left just after the LF. CR bytes are dropped
     * wherever they appear, and the bytes are decoded with the platform default charset. An
     * interrupted read ends the line quietly with whatever was read so far.
     */
    private String readLine(BufferedInputStream bis) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1];
        try {
            for (int len = bis.read(buf); len > 0; len = bis.read(buf)) {
                if (buf[0] == CHAR_LF)
                    break;
                if (buf[0] != CHAR_CR)
                    baos.write(buf[0]);
            }
        } catch (InterruptedIOException e) {
        } catch (IOException e) {
        	Logger.warning(TAG, e);
        }
        return baos.toString();
    }
}
