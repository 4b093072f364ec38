/*
 * Reasons an SSDPException can carry; UNKNOWN is the default code.
 */
package com.torletro.dmc.spark.upnp.ssdp;

public enum SSDPErrorCode {
    OK,
    UNKNOWN,
    INVALID_ARGUEMENT,
    BAD_REQUEST,
    NO_AVAILABLE_ADDRESS
}
