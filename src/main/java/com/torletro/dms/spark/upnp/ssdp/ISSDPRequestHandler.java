/*
 * Callback receiving a parsed SSDP request with the sender's address and port.
 */
package com.torletro.dms.spark.upnp.ssdp;

public interface ISSDPRequestHandler {
	
	public void handleRequest(SSDPRequest httpRequest, String remoteAddress, int remotePort);

}
