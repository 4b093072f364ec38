package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HTTPRequest;

/**
 * A SUBSCRIBE or UNSUBSCRIBE request.
 */
public class SubscriptionRequest extends HTTPRequest
{
	public SubscriptionRequest(HTTPRequest httpReq)
	{
		set(httpReq);
	}

	public boolean hasCallback()
	{
		return getHeaderValue("CALLBACK").length() > 0;
	}

	/**
	 * The first URL of the CALLBACK header, without its angle brackets.
	 */
	public String getCallback()
	{
		String callback = getHeaderValue("CALLBACK").trim();
		int begin = callback.indexOf('<');
		int end = callback.indexOf('>', begin + 1);
		return (begin >= 0 && end > begin) ? callback.substring(begin + 1, end) : callback;
	}

	public boolean hasSID()
	{
		return getHeaderValue("SID").length() > 0;
	}

	public String getSID()
	{
		return getHeaderValue("SID").trim();
	}

	/**
	 * Seconds from "TIMEOUT: Second-N"; -1 when there is no TIMEOUT header or it is infinite.
	 */
	public long getTimeout()
	{
		String timeout = getHeaderValue("TIMEOUT").trim();
		int idx = timeout.indexOf('-');
		try {
			return (idx < 0) ? -1 : Long.parseLong(timeout.substring(idx + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setTimeout(long timeout)
	{
		setHeader("TIMEOUT", Subscription.toTimeoutHeaderString(timeout));
	}
}
