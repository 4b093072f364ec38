package com.torletro.dmr.spark.http;

import java.util.ArrayList;

/**
 * A status, headers and a body held in memory; HTTPRequest.post writes it to the connection.
 */
public class HTTPResponse {

    int statusCode = 200;
    String contentType = "";
    byte[] content = new byte[0];
    ArrayList<String[]> headers = new ArrayList<String[]>();

    public HTTPResponse() {
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setContent(byte[] data) {
        content = data;
    }

    /** Replaces a header of the same name, whatever its case. */
    public void setHeader(String name, String value) {
        HTTPRequest.setHeader(headers, name, value);
    }

    static String reasonPhrase(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 412: return "Precondition Failed";
            case 500: return "Internal Server Error";
            default: return (code >= 200 && code < 300) ? "OK" : "Error";
        }
    }
}
