/*
 * Callback contract through which a parsed HTTPRequest is handed to a listener.
 */
package com.torletro.dmr.spark.http;

public interface HTTPRequestListener {

    void httpRequestRecieved(HTTPRequest httprequest);
}
