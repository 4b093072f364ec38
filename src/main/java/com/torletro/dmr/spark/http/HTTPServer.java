package com.torletro.dmr.spark.http;

import com.torletro.dmr.spark.utilities.Logger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts connections on one address and serves each on its own HTTPServerThread. open and start
 * may be called again while the server runs: they keep the bound socket and the accept thread.
 */
public class HTTPServer implements Runnable {

    private static final String TAG = "HTTPServer";
    private ServerSocket serverSock = null;
    private String bindAddr = "";
    private Thread acceptThread = null;
    private CopyOnWriteArrayList<HTTPRequestListener> listeners = new CopyOnWriteArrayList<HTTPRequestListener>();

    public HTTPServer() {
    }

    /**
     * Port 0 binds an ephemeral port; getBindPort gives the one bound.
     */
    public synchronized boolean open(String addr, int port) {
        if (serverSock != null)
            return true;
        try {
            serverSock = new ServerSocket(port, 0, InetAddress.getByName(addr));
            bindAddr = addr;
        } catch (Exception e) {
            Logger.warning(TAG, e);
            serverSock = null;
            return false;
        }
        return true;
    }

    public synchronized boolean close() {
        acceptThread = null;
        if (serverSock == null)
            return true;
        try {
            serverSock.close();
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        } finally {
            serverSock = null;
        }
        return true;
    }

    public boolean isOpened() {
        return serverSock != null;
    }

    public String getBindAddress() {
        return bindAddr;
    }

    public int getBindPort() {
        ServerSocket s = serverSock;
        return (s == null) ? 0 : s.getLocalPort();
    }

    /** A listener already added is not added twice. */
    public void addRequestListener(HTTPRequestListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void performRequestListener(HTTPRequest httpReq) {
        for (HTTPRequestListener listener : listeners)
            listener.httpRequestRecieved(httpReq);
    }

    public synchronized boolean start() {
        if (serverSock == null)
            return false;
        if (acceptThread == null) {
            acceptThread = new Thread(this, "HTTPServer/" + bindAddr + ":" + getBindPort());
            acceptThread.start();
        }
        return true;
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        ServerSocket s = serverSock;
        while (acceptThread == thisThread && s != null) {
            try {
                Socket sock = s.accept();
                new HTTPServerThread(this, sock).start();
            } catch (Exception e) {
                Logger.debug(TAG, "[run] accept ended: " + e.getMessage());
                break;
            }
        }
    }
}
