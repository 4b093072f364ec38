/*
 * Builds an M-SEARCH reply as a 200 OK packet whose USN joins the uuid and ST with "::" and whose
 * CACHE-CONTROL holds max-age.
 */
package com.torletro.dmc.spark.upnp.ssdp;

public class SSDPMSearchResponse extends SSDPPacket {

    public SSDPMSearchResponse(String ST, String uuid, String descriptionUrl, int maxAge, String server, String EXT) throws SSDPException {
        super();
        setStatusLine("HTTP/1.1 200 OK");
        setParam("ST", ST);
        setParam("USN", uuid + "::" + ST);
        setParam("LOCATION", descriptionUrl);
        setParam("CACHE-CONTROL", "max-age=" + maxAge);
        setParam("SERVER", server);
        setParam("EXT", EXT);
    }
}
