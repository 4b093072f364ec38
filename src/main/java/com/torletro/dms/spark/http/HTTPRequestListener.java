/*
 * Receives an HTTP request through a single callback method.
 */
package com.torletro.dms.spark.http;

public interface HTTPRequestListener {

	public void httpRequestRecieved(HTTPRequest httpReq);
}
