/*
 * Error categories that an SSDPException carries.
 */
package com.torletro.dmr.spark.upnp.ssdp;

public enum SSDPErrorCode {
	OK,
	UNKNOWN,
	INVALID_ARGUEMENT,
	BAD_REQUEST,
	NO_AVAILABLE_ADDRESS,
}
