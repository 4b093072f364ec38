package com.torletro.dmr.spark.soap;

import com.torletro.dmr.spark.http.HTTPResponse;

import java.io.UnsupportedEncodingException;

/**
 * An XML response; setEnvelope wraps a SOAP body in its envelope.
 */
public class SOAPResponse extends HTTPResponse {

    public SOAPResponse() {
        setContentType("text/xml; charset=\"utf-8\"");
    }

    protected void setEnvelope(String body) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + body + "</s:Body></s:Envelope>\r\n";
        try {
            setContent(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            setContent(xml.getBytes());
        }
        setHeader("EXT", "");
    }
}
