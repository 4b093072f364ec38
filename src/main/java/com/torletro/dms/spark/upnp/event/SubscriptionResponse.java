package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HTTPResponse;

/**
 * The answer to SUBSCRIBE or UNSUBSCRIBE.
 */
public class SubscriptionResponse extends HTTPResponse
{
	public void setErrorResponse(int code)
	{
		setStatusCode(code);
	}

	public void setSID(String sid)
	{
		setHeader("SID", sid);
	}

	public void setTimeout(long timeout)
	{
		setHeader("TIMEOUT", Subscription.toTimeoutHeaderString(timeout));
	}
}
