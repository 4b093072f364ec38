/*
 * Serves one accepted socket on its own thread. It wraps the socket in an HTTPSocket, reads
 * requests in a loop and hands each to the owning HTTPServer, then closes the socket when done.
 * After each request it waits, and it loops again only if that request asked for keep-alive.
 */
package com.torletro.dmr.spark.http;

import com.torletro.dmr.spark.utilities.Logger;

import java.net.Socket;
import java.net.SocketException;

public class HTTPServerThread extends Thread {

    private static final String TAG = "HTTPServerThread";
    private HTTPServer httpServer;
    private Socket sock;

    public HTTPServerThread(HTTPServer httpserver, Socket socket) {
        httpServer = httpserver;
        sock = socket;
    }

    @Override
    public void run() {
        HTTPSocket httpSock = new HTTPSocket(sock);
        if (httpSock.open()) {
            try {
                // Bounds each blocking read to 5000 ms; if setting this fails, it is only logged
                // and reading proceeds without a timeout.
                sock.setSoTimeout(5000);
            } catch (SocketException e) {
                Logger.debug(TAG, "[run] Set sockect timeout failed");
            }

            HTTPRequest httpReq = new HTTPRequest();
            httpReq.setSocket(httpSock);
            while (httpReq.read()) {
                httpServer.performRequestListener(httpReq);

                try {
                    // Polls every 10 ms for as long as the socket's SO_KEEPALIVE option stays set;
                    // either exception ends the wait and is logged.
                    while (sock.getKeepAlive())
                        Thread.sleep(10L);
                } catch (SocketException e) {
                    Logger.warning(TAG, "SocketException: " + e.getMessage());
                } catch (InterruptedException e) {
                    Logger.warning(TAG, "InterruptedException: " + e.getMessage());
                }

                if (!httpReq.isKeepAlive())
                    break;
            }

            // Closes only if the HTTPSocket still reports itself open.
            if (httpSock.isOpened()) {
                httpSock.close();
            }
        }
    }
}
