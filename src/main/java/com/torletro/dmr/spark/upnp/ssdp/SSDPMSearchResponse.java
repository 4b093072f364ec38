/*
 * HTTP 200 reply to an M-SEARCH. USN is the bare uuid when ST is that uuid; otherwise it is
 * uuid::ST, for example uuid::upnp:rootdevice.
 */
package com.torletro.dmr.spark.upnp.ssdp;

public class SSDPMSearchResponse extends SSDPPacket {
	public SSDPMSearchResponse(String st, String uuid, String location, int maxAge, String server, String ext) throws SSDPException {
		super();
		setStatusLine("HTTP/1.1 200 OK");
		setParam("ST", st);
		if (uuid.equals(st)) {
			setParam("USN", uuid);
		} else {
			setParam("USN", uuid+"::"+st);
		}
		setParam("LOCATION", location );
		setParam("CACHE-CONTROL", "max-age=" + maxAge);
		setParam("SERVER", server);
		setParam("EXT", ext);	
	}
}
