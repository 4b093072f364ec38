/*
 * Callback receiving one notified variable name and value with a uuid and sequence number.
 */
package com.torletro.dms.spark.upnp.event;

public interface EventListener
{
	abstract public void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
