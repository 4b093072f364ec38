package com.torletro.dmr.spark.upnp.ssdp;

/**
 * Handlers get the local address as text and the remote one as an int.
 */
public interface ISSDPRequestHandler {

    /**
     * A SSDP client can receive the SSDP request from server.
     *
     * @param request The received SSDP request
     * @param local The local address
     * @param remote The remote address where the SSDP request come from
     */
    void handleRequest(SSDPRequest request, String local, int remote);

}
