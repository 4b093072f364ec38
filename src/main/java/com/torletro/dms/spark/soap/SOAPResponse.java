package com.torletro.dms.spark.soap;

import com.torletro.dms.spark.http.HTTPResponse;

import java.io.UnsupportedEncodingException;

/**
 * A response carrying a SOAP envelope.
 */
public class SOAPResponse extends HTTPResponse
{
	public SOAPResponse()
	{
		setContentType("text/xml; charset=\"utf-8\"");
	}

	/**
	 * Puts body, XML text, into the envelope and makes it the content.
	 */
	public void setEnvelope(String body)
	{
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>\r\n";
		try {
			setContent(envelope.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			setContent(envelope.getBytes());
		}
	}
}
