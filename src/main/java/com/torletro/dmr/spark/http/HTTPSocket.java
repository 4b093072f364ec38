package com.torletro.dmr.spark.http;

import com.torletro.dmr.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One accepted connection with its streams; the input is buffered once, so requests read one
 * after another on a kept-alive connection share it.
 */
public class HTTPSocket {

    private static final String TAG = "HTTPSocket";
    private Socket socket;
    private InputStream sockIn = null;
    private OutputStream sockOut = null;

    public HTTPSocket(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean open() {
        try {
            sockIn = new BufferedInputStream(socket.getInputStream());
            sockOut = socket.getOutputStream();
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        }
        return true;
    }

    public boolean isOpened() {
        return socket != null && !socket.isClosed();
    }

    public boolean close() {
        try {
            socket.close();
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        }
        return true;
    }

    InputStream getInputStream() {
        return sockIn;
    }

    OutputStream getOutputStream() {
        return sockOut;
    }
}
