package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.http.HTTPResponse;

public class SubscriptionResponse extends HTTPResponse {

    public SubscriptionResponse() {
    }

    public void setErrorResponse(int code) {
        setStatusCode(code);
    }

    public void setSID(String sid) {
        setHeader("SID", sid);
    }

    /** -1 is sent as "Second-infinite". */
    public void setTimeout(long seconds) {
        setHeader("TIMEOUT", "Second-" + ((seconds < 0) ? "infinite" : Long.toString(seconds)));
    }
}
