/*
 * Error categories for SSDPException, which uses UNKNOWN when none is given.
 */
package com.torletro.dms.spark.upnp.ssdp;

public enum SSDPErrorCode {
	OK,
	UNKNOWN,
	INVALID_ARGUEMENT,
	BAD_REQUEST,
	NO_AVAILABLE_ADDRESS
}
