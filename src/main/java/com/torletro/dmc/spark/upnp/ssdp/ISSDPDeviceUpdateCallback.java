package com.torletro.dmc.spark.upnp.ssdp;

public interface ISSDPDeviceUpdateCallback {
    /**
     * Broadcast alive message occurred. A brief description is as the follows, 1. when user startup, send alive message. 2. When device send alive message
     * regularly.
     * 
     * @param udn device's udn in uuid format.
     * @param urn device type.
     * @param location description file url path.
     * @param expire lease time, in second unit.
     * @param server OS name/version UPnP/1.0 product name/version.
     */
    public void alive(String udn, String urn, String location, int expire, String server);

    /**
     * Broadcast depart message occurred. A brief description is as the follows, 1. when we get depart message from a device which has exited from the
     * network.
     * 
     * @param udn device's udn in uuid format.
     * @param urn device type.
     */
    public void depart(String udn, String urn);

    /**
     * Broadcast update message occurred. A brief description is as the follows, 1. when we get update message from a device which is in the network.
     * 
     * @param udn device's udn in uuid format.
     * @param urn device type.
     * @param location description file url path.
     * @param expire lease time, in second unit.
     * @param server OS name/version UPnP/1.0 product name/version.
     */
    public void update(String udn, String urn, String location, int expire, String server);

}
