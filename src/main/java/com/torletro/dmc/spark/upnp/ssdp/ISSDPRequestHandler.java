package com.torletro.dmc.spark.upnp.ssdp;

public interface ISSDPRequestHandler {

    /**
     * Handle a processed SSDP request.
     * 
     * @param req New SSDP request to handle.
     * @param remoteAddress Remote client's address.
     * @param remotePort Remote client's port.
     */
    public void handleRequest(SSDPRequest req, String remoteAddress, int remotePort);

}
