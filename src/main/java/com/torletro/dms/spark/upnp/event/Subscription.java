package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.upnp.UPnP;

public class Subscription
{
	/**
	 * A new subscription id, "uuid:" and a random UUID.
	 */
	public static final String createSID()
	{
		return "uuid:" + UPnP.createUUID();
	}

	/**
	 * The TIMEOUT header value for seconds, "Second-infinite" for -1.
	 */
	public static final String toTimeoutHeaderString(long timeout)
	{
		return (timeout == -1) ? "Second-infinite" : "Second-" + timeout;
	}
}
