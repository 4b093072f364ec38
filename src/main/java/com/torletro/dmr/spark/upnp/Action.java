package com.torletro.dmr.spark.upnp;

/**
 * The action a control ActionListener receives; this renderer dispatches actions in its services
 * instead, so nothing creates one.
 */
public class Action {
}
