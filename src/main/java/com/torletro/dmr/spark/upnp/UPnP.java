package com.torletro.dmr.spark.upnp;

import java.util.UUID;

public class UPnP {

    /** A random UUID without the "uuid:" prefix. */
    public static String createUUID() {
        return UUID.randomUUID().toString();
    }
}
