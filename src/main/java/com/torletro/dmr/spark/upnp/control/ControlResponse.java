package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.soap.SOAPResponse;

/**
 * A SOAP answer to a control request; setFaultResponse makes it a 500 UPnPError.
 */
public class ControlResponse extends SOAPResponse {

    public ControlResponse() {
    }

    /** A fault with the UPnP architecture's text for the code. */
    public void setFaultResponse(int errCode) {
        String description;
        switch (errCode) {
            case 401: description = "Invalid Action"; break;
            case 402: description = "Invalid Args"; break;
            case 501: description = "Action Failed"; break;
            case 602: description = "Optional Action Not Implemented"; break;
            default: description = ""; break;
        }
        setFaultResponse(errCode, description);
    }

    public void setFaultResponse(int errCode, String errDescription) {
        setStatusCode(500);
        setEnvelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + errCode
                + "</errorCode><errorDescription>" + errDescription + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>");
    }
}
