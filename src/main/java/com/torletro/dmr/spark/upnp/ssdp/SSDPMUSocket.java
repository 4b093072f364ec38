/*
 * Multicast SSDP socket that reads datagrams on two threads, which share one run method, and sends
 * each parsed request to a handler chosen by its status line. start creates the search-responder
 * thread and then the notify-receiver thread. Handlers are kept in a synchronized map keyed by the
 * upper-cased status line, so callers may register and remove them while the threads are reading.
 * stop closes the socket and then clears both thread fields, which ends both loops.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.utilities.Logger;

import java.net.DatagramPacket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SSDPMUSocket extends MUSocket implements Runnable {
	private static final String TAG = "SSDPMUScoket";

	/**
	 * Keys are whole status lines such as "M-SEARCH * HTTP/1.1", upper-cased, so the method,
	 * target and version all have to match.
	 */
	private Map<String, ISSDPRequestHandler> mMapRequestHandler = Collections.synchronizedMap(new HashMap<String, ISSDPRequestHandler>());
	private Thread mSearchResponderThread = null;
	private Thread mSearchNotifyThread = null;

	SSDPRequest requestRsp;
	SSDPRequest requestNotify;
	String dataRsp, dataNotify;

	public SSDPMUSocket(String bindAddr, int port, String multicastGroup) {
		super(bindAddr, port, multicastGroup);
	}

	public SSDPMUSocket(String bindAddr) {
		this(bindAddr, 1900, "239.255.255.250");
	}

	public void addSSDPRequestHandler(String requestType, ISSDPRequestHandler handler) {
		mMapRequestHandler.put(requestType.toUpperCase(), handler);
	}
	
	public void removeSSDPRequestHandler(String requestType) {
		mMapRequestHandler.remove(requestType.toUpperCase());
	}

	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();
		// Both threads run this method. The responder thread enters this first loop; the notify
		// thread fails its check, skips it, and runs the second loop, which uses receiveNotify
		// instead of receive.
		while (mSearchResponderThread == thisThread) {
			Thread.yield();
			DatagramPacket dp = receive();
			// A null packet ends the loop, and so does the thread field no longer referring to
			// this thread.
			if (dp != null) {
				try {
					dataRsp = new String(dp.getData(), 0, dp.getLength());
					// A datagram that cannot be parsed as a request throws SSDPException; it is
					// logged and skipped, and the loop continues.
					requestRsp = new SSDPRequest(dataRsp);
					
					handleRequest(requestRsp, dp.getAddress().getHostAddress(), dp.getPort());
					
					dataRsp = null;
					requestRsp = null;
				} catch (SSDPException e) {
					e.printStackTrace();
				}
			} else {
				Logger.debug("SSDPMUScoket", "mSearchResponderThread null packet");
				break;
			}
		}

		while (mSearchNotifyThread == thisThread) {
			Thread.yield();
			DatagramPacket dp = receiveNotify();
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
				Logger.debug("SSDPMUScoket", "mSearchNotifyThread null packet");
				break;
			}
		}

	}

	private void handleRequest(SSDPRequest request, String addr, int port) {
		// Upper-casing here matches the upper-cased keys, so a lower-case "m-search * http/1.1"
		// still finds the M-SEARCH handler. A status line with no handler is ignored.
		String upperStatusLine = request.getStatusLine().toUpperCase();
		ISSDPRequestHandler handler = mMapRequestHandler.get(upperStatusLine);
		if (handler != null) {
			handler.handleRequest(request, addr, port);
		}
	}

	public void start() {
		// The address, port and group appear in the thread names only when a local address is
		// known; otherwise the names end at the slash.
		StringBuffer socketInfo = new StringBuffer("");

		String localAddr = getLocalAddress();
		if ((localAddr != null) && (localAddr.length() > 0)) {
			socketInfo.append(getLocalAddress()).append(':');
			socketInfo.append(getLocalPort()).append(" -> ");
			socketInfo.append(getMulticastGroup());
		}

		StringBuffer name = new StringBuffer("SSDP Device Search Responder/");
		name.append(socketInfo.toString());
		mSearchResponderThread = new Thread(this, name.toString());
		mSearchResponderThread.start();

		StringBuffer name1 = new StringBuffer("SSDP Notify Receiver/");
		name1.append(socketInfo.toString());
		mSearchNotifyThread = new Thread(this, name1.toString());
		mSearchNotifyThread.start();
	}

	public void stop() {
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
	
	@Override
	public boolean open(String bindAddr, int port, String multicastGroup) {
		return super.open(bindAddr, port, multicastGroup);
	}
}
