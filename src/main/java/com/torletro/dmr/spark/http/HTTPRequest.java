package com.torletro.dmr.spark.http;

import com.torletro.dmr.spark.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * One HTTP request read from a connection (read() resets it, so a kept-alive connection reuses the
 * object), and the answer to it (post).
 */
public class HTTPRequest {

    private static final String TAG = "HTTPRequest";

    protected String method = "";
    protected String uri = "";
    protected String version = "";
    protected ArrayList<String[]> headers = new ArrayList<String[]>();
    protected byte[] content = new byte[0];
    private HTTPSocket httpSocket = null;

    public HTTPRequest() {
    }

    public void set(HTTPRequest httpReq) {
        method = httpReq.method;
        uri = httpReq.uri;
        version = httpReq.version;
        headers = new ArrayList<String[]>(httpReq.headers);
        content = httpReq.content;
        httpSocket = httpReq.httpSocket;
    }

    public void setSocket(HTTPSocket sock) {
        httpSocket = sock;
    }

    public HTTPSocket getSocket() {
        return httpSocket;
    }

    /**
     * Reads the request line, the headers and a Content-Length body. False at the end of the
     * connection, on a timeout or on a malformed request line.
     */
    public boolean read() {
        method = "";
        uri = "";
        version = "";
        headers = new ArrayList<String[]>();
        content = new byte[0];
        try {
            InputStream in = httpSocket.getInputStream();
            String line = readLine(in);
            while (line != null && line.length() == 0)
                line = readLine(in);
            if (line == null)
                return false;
            String[] parts = line.split(" +");
            if (parts.length < 3)
                return false;
            method = parts[0];
            uri = parts[1];
            version = parts[2];
            while ((line = readLine(in)) != null && line.length() > 0) {
                int idx = line.indexOf(':');
                if (idx > 0)
                    headers.add(new String[]{line.substring(0, idx).trim(), line.substring(idx + 1).trim()});
            }
            int len = 0;
            try {
                len = Integer.parseInt(getHeaderValue("Content-Length").trim());
            } catch (NumberFormatException e) {
                len = 0;
            }
            content = readContent(in, len);
        } catch (IOException e) {
            Logger.debug(TAG, "[read] " + e.getMessage());
            return false;
        }
        return true;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        String s = line.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static byte[] readContent(InputStream in, int len) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int remaining = Math.max(len, 0);
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                throw new IOException("connection closed in the body");
            data.write(buf, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    /** The path as sent, query included. */
    public String getURI() {
        return uri;
    }

    public boolean isGetRequest() {
        return method.equalsIgnoreCase("GET");
    }

    public boolean isHeadRequest() {
        return method.equalsIgnoreCase("HEAD");
    }

    public boolean isPostRequest() {
        return method.equalsIgnoreCase("POST");
    }

    public boolean isSubscribeRequest() {
        return method.equalsIgnoreCase("SUBSCRIBE");
    }

    public boolean isUnsubscribeRequest() {
        return method.equalsIgnoreCase("UNSUBSCRIBE");
    }

    public boolean isSOAPAction() {
        return hasHeader("SOAPACTION");
    }

    /** HTTP/1.1 keeps the connection unless it says "Connection: close"; 1.0 only on keep-alive. */
    public boolean isKeepAlive() {
        String conn = getHeaderValue("Connection");
        if (conn.equalsIgnoreCase("close"))
            return false;
        return conn.equalsIgnoreCase("keep-alive") || version.equalsIgnoreCase("HTTP/1.1");
    }

    public boolean hasHeader(String name) {
        return findHeader(headers, name) != null;
    }

    /** The header's value, or "" when there is none. Names are matched ignoring case. */
    public String getHeaderValue(String name) {
        String[] h = findHeader(headers, name);
        return (h == null) ? "" : h[1];
    }

    public void setHeader(String name, String value) {
        setHeader(headers, name, value);
    }

    static String[] findHeader(ArrayList<String[]> list, String name) {
        for (String[] h : list)
            if (h[0].equalsIgnoreCase(name))
                return h;
        return null;
    }

    static void setHeader(ArrayList<String[]> list, String name, String value) {
        String[] h = findHeader(list, name);
        if (h != null)
            h[1] = value;
        else
            list.add(new String[]{name, value});
    }

    public boolean returnBadRequest() {
        HTTPResponse res = new HTTPResponse();
        res.setStatusCode(400);
        return post(res);
    }

    /** Writes the response on this request's connection; HEAD gets no body. */
    public boolean post(HTTPResponse res) {
        try {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.statusCode).append(' ')
                    .append(HTTPResponse.reasonPhrase(res.statusCode)).append("\r\n");
            if (res.contentType.length() > 0)
                head.append("Content-Type: ").append(res.contentType).append("\r\n");
            head.append("Content-Length: ").append(res.content.length).append("\r\n");
            for (String[] h : res.headers)
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            if (!isKeepAlive())
                head.append("Connection: close\r\n");
            head.append("\r\n");
            OutputStream out = httpSocket.getOutputStream();
            synchronized (out) {
                out.write(head.toString().getBytes("UTF-8"));
                if (!isHeadRequest())
                    out.write(res.content);
                out.flush();
            }
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        }
        return true;
    }
}
