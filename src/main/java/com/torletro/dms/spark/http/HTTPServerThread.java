/*
 * Serves one accepted socket on its own thread. It reads requests from the socket in turn, hands
 * each to the owning HTTPServer, and closes the socket once a read fails or a request is not
 * keep-alive.
 */
package com.torletro.dms.spark.http;

import com.torletro.dms.spark.utilities.Logger;

import java.net.Socket;
import java.net.SocketException;

public class HTTPServerThread extends Thread {

	private final static String TAG = "HTTPServerThread";

	private HTTPServer httpServer;
	private Socket sock;

	public HTTPServerThread(HTTPServer httpServer, Socket sock) {
		this.httpServer = httpServer;
		this.sock = sock;
	}

	public void run() {
		HTTPSocket httpSock = new HTTPSocket(sock);

		if (httpSock.open() == false) {
			return;
		}

		try {
			// A 5-second read timeout; if it cannot be set, the connection is still served without
			// one.
			sock.setSoTimeout(5000);
		} catch (SocketException e) {
			Logger.debug(TAG, "[run] Set sockect timeout failed");
		}

		HTTPRequest httpReq = new HTTPRequest();
		httpReq.setSocket(httpSock);
		while (httpReq.read()) {
			httpServer.performRequestListener(httpReq);

			try {
				// Polls every 10 ms while the socket's SO_KEEPALIVE option is on; a socket error
				// or interrupt ends the wait with a warning.
				while (sock.getKeepAlive() == true) {
					Thread.sleep(10);
				}
			} catch (SocketException e) {
				Logger.warning(TAG, "SocketException: " + e.getMessage());
			} catch (InterruptedException e) {
				Logger.warning(TAG, "InterruptedException: " + e.getMessage());
			}

			if (httpReq.isKeepAlive() == false) {
				break;
			}
		}

		if (httpSock.isOpened() == true) {
			httpSock.close();
		}
	}
}
