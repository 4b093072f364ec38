/*
 * Callback receiving one notified variable and value, with uuid and sequence number.
 */
package com.torletro.dmr.spark.upnp.event;

public interface EventListener {

    void eventNotifyReceived(String uuid, long seq, String varName, String value);

}
