package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.upnp.UPnP;

public class Subscription {

    /** A new subscription id, "uuid:" and a random UUID. */
    public static String createSID() {
        return "uuid:" + UPnP.createUUID();
    }
}
