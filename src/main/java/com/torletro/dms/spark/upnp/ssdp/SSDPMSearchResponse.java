/*
 * Builds a 200 OK M-SEARCH reply; setParam failures propagate as SSDPException.
 */
package com.torletro.dms.spark.upnp.ssdp;

public class SSDPMSearchResponse extends SSDPPacket
{
	public SSDPMSearchResponse(String st, String uuid, String location, int maxAge, String server, String ext) throws SSDPException
	{
		setStatusLine("HTTP/1.1 200 OK");

		setParam("ST",            st);
		// USN is the bare uuid when ST is the uuid, else uuid::ST, e.g.
		// "uuid:1234::upnp:rootdevice".
		if (uuid.equals(st))
			setParam("USN", uuid);
		else
			setParam("USN", uuid + "::" + st);

		setParam("LOCATION",      location);
		setParam("CACHE-CONTROL", "max-age=" + maxAge);
		setParam("SERVER",        server);
		setParam("EXT",           ext);
	}
	
}
