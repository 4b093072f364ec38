package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.http.HTTPRequest;
import com.torletro.dmr.spark.http.HTTPResponse;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.dmr.spark.upnp.StateVariableList;
import com.torletro.dmr.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A GENA NOTIFY to one subscriber: an e:propertyset with values written as they are (LastChange
 * comes escaped).
 */
public class NotifyRequest extends HTTPRequest {

    private static final String TAG = "NotifyRequest";
    private static final int TIMEOUT = 5000;
    private String path = "/";
    private StringBuilder properties = new StringBuilder();

    public NotifyRequest() {
    }

    public void setRequest(Subscriber sub, String varName, String value) {
        setSubscriber(sub);
        addProperty(varName, value);
    }

    public void setRequest(Subscriber sub, StateVariableList varList) {
        setSubscriber(sub);
        for (int i = 0; i < varList.size(); i++) {
            StateVariable var = varList.get(i);
            addProperty(var.getVariableName(), var.getValue());
        }
    }

    private void setSubscriber(Subscriber sub) {
        path = sub.getDeliveryPath();
        setHeader("HOST", sub.getDeliveryHost() + ":" + sub.getDeliveryPort());
        setHeader("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
        setHeader("NT", "upnp:event");
        setHeader("NTS", "upnp:propchange");
        setHeader("SID", sub.getSID());
        setHeader("SEQ", Long.toString(sub.getNotifyCount()));
        setHeader("Connection", "close");
    }

    private void addProperty(String name, String value) {
        properties.append("<e:property><").append(name).append('>').append(value)
                .append("</").append(name).append("></e:property>");
    }

    /** Sends the event and reads the status; a failed send gives a response with status 0. */
    public HTTPResponse post(String host, int port) {
        HTTPResponse res = new HTTPResponse();
        res.setStatusCode(0);
        Socket sock = new Socket();
        try {
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                    + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">" + properties
                    + "</e:propertyset>\r\n").getBytes("UTF-8");
            setHeader("CONTENT-LENGTH", Integer.toString(body.length));
            StringBuilder head = new StringBuilder("NOTIFY ").append(path).append(" HTTP/1.1\r\n");
            for (String[] h : headers)
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            head.append("\r\n");
            sock.connect(new InetSocketAddress(host, port), TIMEOUT);
            sock.setSoTimeout(TIMEOUT);
            OutputStream out = sock.getOutputStream();
            out.write(head.toString().getBytes("UTF-8"));
            out.write(body);
            out.flush();
            InputStream in = new BufferedInputStream(sock.getInputStream());
            StringBuilder status = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                status.append((char) c);
            String[] parts = status.toString().trim().split(" +");
            if (parts.length >= 2)
                res.setStatusCode(Integer.parseInt(parts[1]));
        } catch (Exception e) {
            Logger.warning(TAG, e);
        } finally {
            try {
                sock.close();
            } catch (Exception e) {
                Logger.warning(TAG, e);
            }
        }
        return res;
    }
}
