package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.utilities.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A GENA NOTIFY to a subscriber: a propertyset of variables, values written as given.
 */
public class NotifyRequest
{
	private static final String TAG = "NotifyRequest";
	private static final int TIMEOUT = 5000;

	private Subscriber mSubscriber = null;
	private StringBuilder mProperties = new StringBuilder();

	public void setRequest(Subscriber sub, String varName, String value)
	{
		mSubscriber = sub;
		mProperties.setLength(0);
		addProperty(varName, value);
	}

	public void setRequest(Subscriber sub, StateVariableList varList)
	{
		mSubscriber = sub;
		mProperties.setLength(0);
		for (int n = 0; n < varList.size(); n++)
		{
			StateVariable var = varList.get(n);
			addProperty(var.getVariableName(), var.getValue());
		}
	}

	private void addProperty(String name, String value)
	{
		mProperties.append("<e:property><").append(name).append('>').append(value).append("</").append(name).append("></e:property>");
	}

	/**
	 * Sends the NOTIFY and reads the status line of the answer; a failure gives a response whose
	 * status is 0. Never null.
	 */
	public HTTPResponse post(String host, int port)
	{
		HTTPResponse res = new HTTPResponse();
		Socket sock = new Socket();
		try {
			byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
					+ "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">" + mProperties
					+ "</e:propertyset>\r\n").getBytes("UTF-8");
			String head = "NOTIFY " + mSubscriber.getDeliveryPath() + " HTTP/1.1\r\n"
					+ "HOST: " + host + ":" + port + "\r\n"
					+ "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
					+ "CONTENT-LENGTH: " + body.length + "\r\n"
					+ "NT: upnp:event\r\n"
					+ "NTS: upnp:propchange\r\n"
					+ "SID: " + mSubscriber.getSID() + "\r\n"
					+ "SEQ: " + mSubscriber.getNotifyCount() + "\r\n"
					+ "Connection: close\r\n\r\n";
			sock.connect(new InetSocketAddress(host, port), TIMEOUT);
			sock.setSoTimeout(TIMEOUT);
			OutputStream out = sock.getOutputStream();
			out.write(head.getBytes("UTF-8"));
			out.write(body);
			out.flush();
			String statusLine = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8")).readLine();
			String[] parts = (statusLine == null) ? new String[0] : statusLine.split(" +");
			if (parts.length > 1)
				res.setStatusCode(Integer.parseInt(parts[1]));
		} catch (Exception e) {
			Logger.debug(TAG, "[post] " + e);
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
		}
		return res;
	}
}
