/*
 * Callback handed each received Action, answering with a boolean result.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.upnp.Action;

public interface ActionListener
{
	public boolean actionControlReceived(Action action);
}
