package com.torletro.dms.spark.http;

import com.torletro.dms.spark.utilities.ListenerList;
import com.torletro.dms.spark.utilities.Logger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on its own thread and serves each on an HTTPServerThread, which hands every
 * request to the listeners.
 */
public class HTTPServer implements Runnable
{
	private static final String TAG = "HTTPServer";

	private ServerSocket mServerSock = null;
	private Thread mThread = null;
	private ListenerList mListeners = new ListenerList();

	/**
	 * Port 0 binds an ephemeral port. An open server stays as it is.
	 */
	public boolean open(String addr, int port)
	{
		if (mServerSock != null)
			return true;
		try {
			mServerSock = new ServerSocket(port, 0, InetAddress.getByName(addr));
		} catch (Exception e) {
			Logger.warning(TAG, e);
			mServerSock = null;
			return false;
		}
		return true;
	}

	public boolean close()
	{
		mThread = null;
		if (mServerSock == null)
			return true;
		try {
			mServerSock.close();
		} catch (Exception e) {
			Logger.warning(TAG, e);
			return false;
		} finally {
			mServerSock = null;
		}
		return true;
	}

	public boolean isOpened()
	{
		return mServerSock != null;
	}

	public String getBindAddress()
	{
		return (mServerSock == null) ? "" : mServerSock.getInetAddress().getHostAddress();
	}

	public int getBindPort()
	{
		return (mServerSock == null) ? 0 : mServerSock.getLocalPort();
	}

	public void addRequestListener(HTTPRequestListener listener)
	{
		mListeners.add(listener);
	}

	public void performRequestListener(HTTPRequest httpReq)
	{
		for (int n = 0; n < mListeners.size(); n++)
			((HTTPRequestListener) mListeners.get(n)).httpRequestRecieved(httpReq);
	}

	/**
	 * Needs an open server; a second call while running does nothing.
	 */
	public boolean start()
	{
		if (mServerSock == null)
			return false;
		if (mThread == null)
		{
			mThread = new Thread(this, "HTTPServer/" + getBindAddress() + ":" + getBindPort());
			mThread.start();
		}
		return true;
	}

	public void run()
	{
		Thread thisThread = Thread.currentThread();
		ServerSocket serverSock = mServerSock;
		while (mThread == thisThread && serverSock != null)
		{
			try {
				Socket sock = serverSock.accept();
				new HTTPServerThread(this, sock).start();
			} catch (Exception e) {
				// close() ends accept with an exception.
				break;
			}
		}
	}
}
