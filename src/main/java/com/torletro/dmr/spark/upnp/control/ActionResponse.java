package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.upnp.Argument;
import com.torletro.dmr.spark.upnp.ArgumentList;

/**
 * The answer to an action: its output arguments, with values written as they are (callers escape
 * them first).
 */
public class ActionResponse extends ControlResponse {

    public ActionResponse() {
    }

    public void setResponse(String actionName, String serviceType, ArgumentList argList) {
        StringBuilder body = new StringBuilder("<u:").append(actionName).append("Response xmlns:u=\"")
                .append(serviceType).append("\">");
        for (int i = 0; i < argList.size(); i++) {
            Argument arg = argList.getArgument(i);
            body.append('<').append(arg.getName()).append('>').append(arg.getValue())
                    .append("</").append(arg.getName()).append('>');
        }
        body.append("</u:").append(actionName).append("Response>");
        setStatusCode(200);
        setEnvelope(body.toString());
    }
}
