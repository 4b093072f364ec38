/*
 * Reads a SOAP control request. The first child of the body node is taken as the action element.
 * Its name after the prefix is the action name, and its children become Arguments. The service
 * type is cut from the SOAPAction value. Each getter re-reads the nodes on every call.
 */
package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.http.HTTPRequest;
import com.torletro.dmr.spark.upnp.Argument;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.xml.Node;

public class ActionRequest extends ControlRequest {

    public ActionRequest() {
    }

    public ActionRequest(HTTPRequest httpReq) {
        set(httpReq);
    }

    //////////////////////////////////////////////////
    //	Node Methods
    //////////////////////////////////////////////////

    public Node getActionNode() {
        Node bodyNode = getBodyNode();
        if (bodyNode == null || !bodyNode.hasNodes()) {
            return null;
        }
        return bodyNode.getNode(0);
    }

    public String getActionName() {
        Node node = getActionNode();
        if (node == null) {
            return "";
        }
        String name = node.getName();
        if (name == null) {
            return "";
        }
        // The colon index plus one gives the start, so "u:Play" gives 2 and returns "Play", and a
        // name without a colon gives 0 and is returned whole.
        int idx = name.indexOf(":") + 1;
        if (idx < 0) {
            return "";
        }
        return name.substring(idx, name.length());
    }

    public String getServiceType() {
        String soapAction = getSOAPAction();
        // The text between the first quote and the next '#' is returned; with no quote, startIdx
        // becomes 0.
        int startIdx = soapAction.indexOf("\"") + 1;
        int endIdx = soapAction.indexOf("#", startIdx);
        // With no '#' at or after startIdx, the result is empty.
        return (startIdx != -1 && endIdx != -1) ? soapAction.substring(startIdx, endIdx) : "";
    }

    public ArgumentList getArgumentList() {
        // A new list is built on each call; it stays empty when there is no action node.
        ArgumentList argList = new ArgumentList();
        Node actNode = getActionNode();
        if (actNode != null) {
            int nArgNodes = actNode.getNNodes();
            for (int n = 0; n < nArgNodes; n++) {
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
