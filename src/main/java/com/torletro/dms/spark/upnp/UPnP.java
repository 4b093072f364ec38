package com.torletro.dms.spark.upnp;

import java.util.UUID;

public class UPnP
{
	/**
	 * A random UUID without the "uuid:" prefix.
	 */
	public static final String createUUID()
	{
		return UUID.randomUUID().toString();
	}
}
