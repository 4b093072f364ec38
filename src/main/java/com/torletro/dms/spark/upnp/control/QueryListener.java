/*
 * Callback handed a queried StateVariable, answering with a boolean result.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.upnp.StateVariable;

public interface QueryListener
{
	public boolean queryControlReceived(StateVariable stateVar);
}
