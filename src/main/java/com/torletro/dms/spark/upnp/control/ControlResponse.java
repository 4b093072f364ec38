package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.soap.SOAPResponse;
import com.torletro.dms.spark.upnp.UPnPStatus;
import com.torletro.dms.spark.utilities.StringUtil;

/**
 * A control response; a fault is a 500 with a UPnPError detail.
 */
public class ControlResponse extends SOAPResponse
{
	public void setFaultResponse(int errorCode)
	{
		setFaultResponse(errorCode, UPnPStatus.code2String(errorCode));
	}

	public void setFaultResponse(int errorCode, String errorDescription)
	{
		setStatusCode(500);
		setEnvelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + errorCode + "</errorCode>"
				+ "<errorDescription>" + StringUtil.xmlFormalize(new StringBuilder(errorDescription)) + "</errorDescription>"
				+ "</UPnPError></detail></s:Fault>");
	}
}
