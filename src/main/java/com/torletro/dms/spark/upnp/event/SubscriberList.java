package com.torletro.dms.spark.upnp.event;

import java.util.Vector;

public class SubscriberList extends Vector<Subscriber>
{
	/**
	 * Null past the end, as the list may shrink while notifying.
	 */
	public Subscriber getSubscriber(int n)
	{
		try {
			return get(n);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}
}
