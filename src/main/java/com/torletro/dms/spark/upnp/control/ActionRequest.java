/*
 * Reads a SOAP control request: the body's first child is the action node, its children become
 * Arguments, and the service type is cut from the SOAP action string.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.xml.Node;

public class ActionRequest extends ControlRequest
{
	public ActionRequest()
	{
	}
	
	public ActionRequest(HTTPRequest httpReq)
	{
		set(httpReq);
	}

	public Node getActionNode()
	{
		Node bodyNode = getBodyNode();
		if (bodyNode == null)
			return null;
		if (bodyNode.hasNodes() == false)
			return null;
		return bodyNode.getNode(0);
	}

	public String getActionName()
	{
		Node node = getActionNode();
		if (node == null)
			return "";
		String name = node.getName();
		if (name == null)
			return "";
		// For "u:Browse" idx is 2 and "Browse" is returned; with no colon idx is 0 and the whole
		// name comes back.
		int idx = name.indexOf(":") + 1;
		if (idx < 0)
			return "";
		return name.substring(idx, name.length());
	}

	/////////////////////////////////////////////////////
	// ServiceType
	/////////////////////////////////////////////////////

	public String getServiceType()
	{
		String soapAction = getSOAPAction();
		// For a quoted "urn:schemas-upnp-org:service:ContentDirectory:1#Browse", idxStart lands
		// just past the quote and the result stops before '#'; with no quote the search starts at
		// 0, and with no '#' the result is empty.
		int idxStart = soapAction.indexOf("\"") + 1;
		int idxEnd = soapAction.indexOf("#", idxStart);
		if (idxStart == -1 || idxEnd == -1)
			return "";
		return soapAction.substring(idxStart, idxEnd);
	}

	/////////////////////////////////////////////////////
	//	Argument
	/////////////////////////////////////////////////////

	public ArgumentList getArgumentList()
	{
		// One Argument per child of the action node, in order; no action node gives an empty list.
		ArgumentList argList = new ArgumentList();
		Node actNode = getActionNode();
		if (actNode != null)
		{
			int nArgNodes = actNode.getNNodes();
			for (int n = 0; n < nArgNodes; n++)
			{
				Argument arg = new Argument();
				Node argNode = actNode.getNode(n);
				arg.setName(argNode.getName());
				arg.setValue(argNode.getValue());
				argList.add(arg);
			}
		}
		return argList;
	}
}
