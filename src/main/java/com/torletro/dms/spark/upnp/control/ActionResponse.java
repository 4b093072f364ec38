package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;

/**
 * The answer to an action. Argument values are written as given: callers escape them.
 */
public class ActionResponse extends ControlResponse
{
	public void setResponse(String actionName, String serviceType, ArgumentList argList)
	{
		setStatusCode(200);
		StringBuilder body = new StringBuilder();
		body.append("<u:").append(actionName).append("Response xmlns:u=\"").append(serviceType).append("\">");
		for (int n = 0; n < argList.size(); n++)
		{
			Argument arg = argList.getArgument(n);
			body.append('<').append(arg.getName()).append('>').append(arg.getValue()).append("</").append(arg.getName()).append('>');
		}
		body.append("</u:").append(actionName).append("Response>");
		setEnvelope(body.toString());
	}
}
