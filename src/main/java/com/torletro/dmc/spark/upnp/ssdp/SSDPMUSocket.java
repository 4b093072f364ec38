/*
 * Adds SSDP message dispatch to MUSocket. start runs this same Runnable on two threads: one reads
 * with receive and the other with receiveNotify, and run tells them apart by comparing the current
 * thread with the two fields. Each datagram is parsed into an SSDPRequest and passed to the single
 * handler registered for its upper-cased status line, along with the sender's address and port.
 * Handlers run on these reading threads, so a slow handler delays further reads on its thread. A
 * thread ends when its field no longer refers to it or when its read returns null.
 */
package com.torletro.dmc.spark.upnp.ssdp;

import com.torletro.dmc.spark.utilities.Logger;

import java.net.DatagramPacket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SSDPMUSocket extends MUSocket implements Runnable {
    private static final String TAG = "SSDPMUScoket";

    /**
     * Keys are upper-cased with Locale.US, so "notify * http/1.1" and "NOTIFY * HTTP/1.1" select
     * the same handler.
     */
    private Map<String, ISSDPRequestHandler> mMapRequestHandler = Collections.synchronizedMap(new HashMap<String, ISSDPRequestHandler>());

    private Thread mSearchResponderThread = null;
    private Thread mSearchNotifyThread = null;

    public SSDPMUSocket(String iface, int port, String multicastGroup) {
        super(iface, port, multicastGroup);
    }

    public SSDPMUSocket(String iface) {
        this(iface, 1900, "239.255.255.250");
    }

    public void addSSDPRequestHandler(String statusLine,
            ISSDPRequestHandler cb) {
        // Map put replaces the handler already stored for the same line.
        mMapRequestHandler.put(statusLine.toUpperCase(Locale.US), cb);
    }

    public void removeSSDPRequestHandler(String statusLine) {
        mMapRequestHandler.remove(statusLine.toUpperCase(Locale.US));
    }

    /**
     * Removes the handler only while it is still the one registered for the line.
     */
    public void removeSSDPRequestHandler(String statusLine, ISSDPRequestHandler cb) {
        // Holding the synchronized map's own lock makes the check and the removal one step against
        // puts from other threads.
        synchronized (mMapRequestHandler) {
            if (mMapRequestHandler.get(statusLine.toUpperCase(Locale.US)) == cb)
                removeSSDPRequestHandler(statusLine);
        }
    }

    /**
     * Each pair is written only by the thread whose loop uses it and is cleared after each
     * dispatch.
     */
    String dataRsp;
    SSDPRequest requestRsp;
    String dataNotify;
    SSDPRequest requestNotify;
    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        // The notify thread fails this check at once and goes to the second loop.
        while (mSearchResponderThread == thisThread) {
            Thread.yield();
            DatagramPacket dp = receive();

            if (dp != null) {
                try {
                    dataRsp = new String(dp.getData(), 0, dp.getLength());
                    requestRsp = new SSDPRequest(dataRsp);
                    // The sender's address and port are passed on so that a handler can reply by
                    // unicast.
                    handleRequest(requestRsp, dp.getAddress().getHostAddress(), dp.getPort());
                    dataRsp = null;
                    requestRsp = null;
                } catch (SSDPException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug(TAG, "mSearchResponderThread null packet");
                // A null read ends this thread for good; then it also fails the second loop's
                // check.
                break;
            }
        }
        while (mSearchNotifyThread == thisThread) {
            Thread.yield();
            DatagramPacket dp = receiveNotify();

            if (dp != null) {
                try {
                    dataNotify= new String(dp.getData(), 0, dp.getLength());
                    requestNotify= new SSDPRequest(dataNotify);
                    handleRequest(requestNotify, dp.getAddress().getHostAddress(), dp.getPort());
                    dataNotify = null;
                    requestNotify = null;
                } catch (SSDPException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug(TAG, "mSearchNotifyThread null packet");
                break;
            }
        }
    }

    private void handleRequest(SSDPRequest request, String addr, int port) {
        // The status line is upper-cased to match the keys; a message with no registered handler
        // is dropped.
        String upperStatusLine = request.getStatusLine().toUpperCase(Locale.US);
        ISSDPRequestHandler handle = mMapRequestHandler.get(upperStatusLine);
        if (handle != null) {
            handle.handleRequest(request, addr, port);
        }
    }

    @Override
    public boolean open(String string, int ssdpPort, String multicast) {
        return super.open(string, ssdpPort, multicast);
    }

    public void start() {
        StringBuffer szSSDPConnection = new StringBuffer("");
        String localAddress = getLocalAddress();
        if (localAddress!=null && localAddress.length() > 0) {
            szSSDPConnection.append(getLocalAddress()).append(':');
            szSSDPConnection.append(getLocalPort()).append(" -> ");
            szSSDPConnection.append(getMulticastGroup());
        }

        StringBuffer searchResponderThreadName = new StringBuffer( "SSDP Device Search Responder/" );
        searchResponderThreadName.append(szSSDPConnection.toString());
        // The field is set before the thread starts, so its identity check in run already matches.
        mSearchResponderThread = new Thread(this, searchResponderThreadName.toString());
        mSearchResponderThread.start();

        StringBuffer searchNotifyThreadName = new StringBuffer( "SSDP Notify Receiver/" );
        searchNotifyThreadName.append(szSSDPConnection.toString());
        mSearchNotifyThread = new Thread(this, searchNotifyThreadName.toString());
        mSearchNotifyThread.start();
    }

    public void stop() {
        // The socket is closed first; the fields are then cleared and the threads interrupted, so
        // each loop's identity check fails on its next pass.
        close();
        if (mSearchResponderThread != null) {
            mSearchResponderThread.interrupt();
            mSearchResponderThread = null;
        }
        if (mSearchNotifyThread != null) {
            mSearchNotifyThread.interrupt();
            mSearchNotifyThread = null;
        }
    }
}
