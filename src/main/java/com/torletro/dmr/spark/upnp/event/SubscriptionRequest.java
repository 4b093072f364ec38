package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.http.HTTPRequest;

/**
 * A SUBSCRIBE or UNSUBSCRIBE request: CALLBACK, SID and TIMEOUT headers.
 */
public class SubscriptionRequest extends HTTPRequest {

    public SubscriptionRequest(HTTPRequest httpReq) {
        set(httpReq);
    }

    public boolean hasCallback() {
        return getCallback().length() > 0;
    }

    /** The first URL of the CALLBACK header, without its angle brackets. */
    public String getCallback() {
        String cb = getHeaderValue("CALLBACK").trim();
        int begin = cb.indexOf('<');
        int end = cb.indexOf('>', begin + 1);
        return (begin != -1 && end != -1) ? cb.substring(begin + 1, end).trim() : cb;
    }

    public boolean hasSID() {
        return getSID().length() > 0;
    }

    public String getSID() {
        return getHeaderValue("SID").trim();
    }

    /** Seconds from "TIMEOUT: Second-N"; -1 when absent or "Second-infinite". */
    public long getTimeout() {
        String t = getHeaderValue("TIMEOUT").trim();
        int idx = t.indexOf('-');
        try {
            return Long.parseLong(t.substring(idx + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
