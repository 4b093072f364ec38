package com.torletro.dmc.spark.upnp.ssdp;

/**
 * This callback interface is used to notify caller
 * the devices are updated in the control point cache
 * by SSDP discovery request or notification
 */
public interface SSDPUpdateCallback {
	
}
