/*
 * Receives SSDP datagrams on a multicast socket using two threads that share one run() body,
 * parses each datagram into an SSDPRequest and hands it to the handler registered for it. start()
 * creates the responder thread, which reads through receive(), and then the notify thread, which
 * reads through receiveNotify(). Each thread picks its loop by comparing itself to its own thread
 * field. stop() closes the socket first and then clears both fields. Handlers can be added or
 * removed while the threads run because the map is synchronized.
 */
package com.torletro.dms.spark.upnp.ssdp;

import com.torletro.dms.spark.utilities.Logger;

import java.net.DatagramPacket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SSDPMUSocket extends MUSocket
                        implements Runnable {
	private static final String TAG = "SSDPMUScoket";
	
    /**
     * Keys are upper-cased on put, remove and lookup, so matching ignores case.
     */
    private Map<String, ISSDPRequestHandler> mMapRequestHandler;
    private Thread mSearchResponderThread;
    private Thread mSearchNotifyThread;
    /**
     * Text and parsed request for the responder loop; the notify loop uses dataNotify and
     * requestNotify instead, so the two threads don't write the same pair.
     */
    String dataRsp;
    String dataNotify;
    SSDPRequest requestRsp;
    SSDPRequest requestNotify;

    public SSDPMUSocket(String bindAddr, int bindPort,
            String multicastAddr) {
        super(bindAddr, bindPort, multicastAddr);
        mMapRequestHandler = Collections.synchronizedMap(new HashMap<String, ISSDPRequestHandler>());
        mSearchResponderThread = null;
        mSearchNotifyThread = null;
    }

    public SSDPMUSocket(String bindAddr) {
        this(bindAddr, 1900, "239.255.255.250");
    }

    public void addSSDPRequestHandler(String request, ISSDPRequestHandler
            handler) {
        mMapRequestHandler.put(request.toUpperCase(), handler);
    }

    public void removeSSDPRequestHandler(String request) {
        mMapRequestHandler.remove(request.toUpperCase());
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        DatagramPacket dp;
        // A thread leaves this loop once stop() nulls the field or receive() yields null. The
        // notify thread never matches here and falls straight through to the second loop.
        while (mSearchResponderThread == thisThread) {
            Thread.yield();
            dp = receive();
            if (dp != null) {
                try {
                	// Only the first getLength() bytes belong to this datagram. A parse failure is
                	// printed and the loop keeps listening.
                	dataRsp = new String(dp.getData(), 0, dp.getLength());
                	requestRsp = new SSDPRequest(dataRsp);
                    handleRequest(requestRsp, dp.getAddress().getHostAddress(), dp.getPort());
                    dataRsp = null;
                    requestRsp = null;
                } catch (SSDPException e) {
                	e.printStackTrace();
                }
            } else {
            	Logger.debug(TAG, "mSearchResponderThread null packet");
                // A null packet ends this thread instead of letting it spin on an empty result.
                break;
            }
        }
        
        while (mSearchNotifyThread == thisThread) {
            Thread.yield();
            dp = receiveNotify();
            if (dp != null) {
                try {
                	dataNotify = new String(dp.getData(), 0, dp.getLength());
                	requestNotify = new SSDPRequest(dataNotify);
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

    private void handleRequest(SSDPRequest request, String remoteAddr,
            int remotePort) {
        // The lookup key is the whole status line, so "M-SEARCH * HTTP/1.1" is looked up as
        // "M-SEARCH * HTTP/1.1" and a handler must be registered under that full line. Requests
        // with no match are dropped without any log.
        String method = request.getStatusLine();
        ISSDPRequestHandler handler =
                mMapRequestHandler.get(method.toUpperCase());
        if (handler != null)
            handler.handleRequest(request, remoteAddr, remotePort);
    }

    public void start() {
    	StringBuffer socketInfo = new StringBuffer("");
    	String localAddr = getLocalAddress();
    	// The address suffix is added only for a non-empty local address; otherwise both thread
    	// names end right after the slash.
    	if (localAddr != null) {
	    	if (localAddr.length() > 0) {
	    		socketInfo.append(getLocalAddress()).append(':');
	    		socketInfo.append(getLocalPort()).append(" -> ");
	    		socketInfo.append(getMulticastGroup());
	    	}
    	}
        StringBuffer name = new StringBuffer("SSDP Device Search Responder/");
        name.append(socketInfo.toString());
        // Each field is set before its thread starts, so the new thread's self-check in run()
        // already sees it.
        mSearchResponderThread = new Thread(this, name.toString());
        mSearchResponderThread.start();
        
        name = new StringBuffer("SSDP Notify Receiver/");
        name.append(socketInfo.toString());
        mSearchNotifyThread = new Thread(this, name.toString());
        mSearchNotifyThread.start();
    }

    public void stop() {
        // The socket is closed before the fields are cleared. Each loop then ends either on its
        // null field or on a null packet.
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

    public boolean open(String bindAddr, int bindPort, String multicastAddr) {
        return super.open(bindAddr, bindPort, multicastAddr);
    }
}
