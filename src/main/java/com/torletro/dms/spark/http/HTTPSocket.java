package com.torletro.dms.spark.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An accepted connection with buffered streams, which open() makes.
 */
public class HTTPSocket
{
	private Socket mSocket;
	private InputStream mInput = null;
	private OutputStream mOutput = null;

	public HTTPSocket(Socket socket)
	{
		mSocket = socket;
	}

	public Socket getSocket()
	{
		return mSocket;
	}

	public InputStream getInputStream()
	{
		return mInput;
	}

	public OutputStream getOutputStream()
	{
		return mOutput;
	}

	public boolean open()
	{
		try {
			mInput = new BufferedInputStream(mSocket.getInputStream());
			mOutput = new BufferedOutputStream(mSocket.getOutputStream(), 64 * 1024);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean isOpened()
	{
		return mSocket != null && !mSocket.isClosed();
	}

	public boolean close()
	{
		try {
			mSocket.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
