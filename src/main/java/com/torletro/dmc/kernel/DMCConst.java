package com.torletro.dmc.kernel;

/**
 * @class DMCConst
 * 
 * Const Reference by DMC
 */
public class DMCConst {
	/**
	 * DMS device type that DMC can discover.
	 */
	public final static String DMS = "urn:schemas-upnp-org:device:MediaServer:1";
	/**
	 * DMR device type that DMC can discover.
	 */	
	public final static String DMR = "urn:schemas-upnp-org:device:MediaRenderer:1";
}
