/*
 * Runs SSDP traffic over two multicast sockets on one interface. The sender socket handles
 * multicast and unicast sends, and its own port also receives unicast replies. The listener socket
 * sits on the SSDP port and joins the multicast group for notifications. open, called by the
 * constructor, creates both and stores the group and interface that getLocalAddress, the
 * group-addressed send and close later use; close leaves the group and releases both sockets.
 */
package com.torletro.dms.spark.upnp.ssdp;

import com.torletro.dms.spark.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MUSocket
{

	/////////////////////////////////////////////////
	// Declaration
	/////////////////////////////////////////////////

	private static final String TAG = "MUSocket";
	/**
	 * Each receive buffer holds 1024 bytes; DatagramPacket truncates any longer datagram to that
	 * size.
	 */
	private static final int BUFFERSIZE = 1024;
	
	private MulticastSocket	mMSocket = null;
	private MulticastSocket mListenSocket = null;
	
	private InetSocketAddress mMulticastGroup = null;
	private NetworkInterface mMulticastIf = null;

	/**
	 * Each receive method reuses its own buffer, so a returned packet's data is overwritten by the
	 * next call of the same method and must be read first.
	 */
	private byte[] m_responderBuf = new byte[BUFFERSIZE];
	private byte[] m_notifyBuf = new byte[BUFFERSIZE];

	/////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////
	
	public MUSocket(String bindAddr, int port, String multicastGroup)
	{
		open(bindAddr, port, multicastGroup);
	}
		
	/////////////////////////////////////////////////
	// Finalize
	/////////////////////////////////////////////////
	
	protected void finalize()
	{
		close();
	}

	/////////////////////////////////////////////////
	// Method
	/////////////////////////////////////////////////
		
	public String getLocalAddress()
	{
		String strLocalAddress = "";

		// Empty when open did not store a group or interface, e.g. when getByInetAddress found no
		// interface owning the bind address.
		if (mMulticastGroup == null || mMulticastIf == null)
			return strLocalAddress;

		InetAddress mcastAddr = mMulticastGroup.getAddress();
		Enumeration<InetAddress> addrs = mMulticastIf.getInetAddresses();
		while (addrs.hasMoreElements()) {
			InetAddress addr = addrs.nextElement();

			/*
			 * Choose first available IP family matched between
			 * multicast address and the network address
			 */
			if (mcastAddr instanceof Inet6Address && addr instanceof Inet6Address)
				strLocalAddress = addr.getHostAddress();
			else if (mcastAddr instanceof Inet4Address && addr instanceof Inet4Address)
				strLocalAddress = addr.getHostAddress();
			else
				continue;

			break;
		}
		return strLocalAddress;
	}
	
	public int getLocalPort()
	{
		return mMSocket.getLocalPort();
	}
	
	public String getMulticastGroup()
	{
		return mMulticastGroup.getAddress().getHostAddress();
	}
	
	/** 
	 * Use the interface which attached with the given address for multicast
	*/
	public boolean open(InetAddress bindAddr, int port, String multicastGroup)
	{

		// The sender socket gets no explicit bind, so the first send binds it to an ephemeral
		// port. It sends on the interface of bindAddr.
		try {
			// Sender's socket
			mMSocket = new MulticastSocket(null);
			mMSocket.setInterface(bindAddr);
			mMSocket.setReuseAddress(true);
			// A time-to-live of 4 limits how many router hops multicast from this socket can take.
			mMSocket.setTimeToLive(4);

			// Listener's socket
			InetSocketAddress multicastPort = new InetSocketAddress(port);
			mMulticastGroup = new InetSocketAddress(
							InetAddress.getByName(multicastGroup),
							port
							);
			mMulticastIf = NetworkInterface.getByInetAddress(bindAddr);

			mListenSocket = new MulticastSocket(null);
			// Reuse is enabled before bind, because it has no effect afterwards, so other sockets
			// on the host can share the SSDP port.
			mListenSocket.setReuseAddress(true);
			mListenSocket.bind(multicastPort);
			mListenSocket.setTimeToLive(4);
			mListenSocket.joinGroup(mMulticastGroup, mMulticastIf);
		} catch (Exception e) {
			// Any failure is logged and reported as false, and fields set before it stay set.
			Logger.warning(TAG, e);
			return false;
		}

		return true;
	}

	public boolean open(String bindAddr, int port, String multicastGroup)
	{
		try {
			// A bind address that does not resolve is logged and reported as false.
			return open(InetAddress.getByName(bindAddr), port, multicastGroup);	
		} catch (Exception e) {
			Logger.warning(TAG, e);
		}

		return false;
	}
		
	public boolean close()
	{
		// Every step runs even after an earlier one fails; a failure only makes the result false.
		boolean bRet = true;

		if (mMSocket != null) {
			try {
				if (!mMSocket.isClosed())
					mMSocket.close();
			} catch (Exception e) {
				Logger.warning(TAG, "[mMsocket]" + e);
				bRet = false;
			}
			mMSocket = null;
		}

		if (mListenSocket != null && !mListenSocket.isClosed()) {
			try {
				// The group is left before closing, since a closed socket can no longer leave it.
				mListenSocket.leaveGroup(mMulticastGroup, mMulticastIf);
			} catch (Exception e) {
				Logger.warning(TAG, "[mListenSocket] leaveGroup fail, " + e);
				bRet = false;
			}
			
			try {
				mListenSocket.close();
			} catch (Exception e) {
				Logger.warning(TAG, "[mListenSocket] close socket error, " + e);
				bRet = false;
			}
			mListenSocket = null;
		}
		
		return bRet;
	}
	
	public DatagramPacket receive()
	{
		// Reads the sender socket, so this returns unicast replies addressed to that socket's own
		// port; it blocks until one arrives and gives null on error.
		if (mMSocket == null) {
			Logger.debug(TAG, "[receive] null socket...");
			return null;
		}

		DatagramPacket dgmPacket = new DatagramPacket(m_responderBuf, m_responderBuf.length);
		try
		{
			mMSocket.receive(dgmPacket);
		}
		catch (Exception e)
		{
			Logger.warning(TAG, e);
			dgmPacket = null;
		}
		return dgmPacket;
	}

	public DatagramPacket receiveNotify()
	{
		// Blocks on the listener socket for traffic to the group port; null when not open or on
		// error.
		if (mListenSocket == null) {
			Logger.debug(TAG, "[receiveNotify] null socket...");
			return null;
		}

		DatagramPacket dgmPacket = new DatagramPacket(m_notifyBuf, m_notifyBuf.length);
		try
		{
			mListenSocket.receive(dgmPacket);
		}
		catch (Exception e)
		{
			Logger.warning(TAG, e);
			dgmPacket = null;
		}
		return dgmPacket;
	}

	public boolean send(String msg, String bindAddr, int bindPort)
	{
		MulticastSocket msock = null;
		try
		{
			// The temporary socket is bound to bindAddr:bindPort only when both are given; it
			// serves this one send to the group stored by open and is closed on success and on
			// failure.
			if (bindAddr != null && bindPort > 0) {
				msock = new MulticastSocket(null);
				msock.bind(new InetSocketAddress(bindAddr, bindPort));
			} else {
				msock = new MulticastSocket();
			}

			DatagramPacket dgmPacket;
			// getBytes uses the platform default charset.
			byte[] msgBytes = msg.getBytes();
			dgmPacket = new DatagramPacket(msgBytes, msgBytes.length, mMulticastGroup);
			msock.send(dgmPacket);

			msock.close();
		}
		catch (Exception e)
		{
			Logger.warning(TAG, e);
			if (msock != null)
				msock.close();
			return false;
		}

		return true;		
	}

	public boolean send(String addr, int port, String msg)
	{		
		try
		{
			InetAddress inetAddr = InetAddress.getByName(addr);
		
			byte buf[] = msg.getBytes();
			DatagramPacket  packet = new DatagramPacket(buf, buf.length, inetAddr, port);
			// Unicast packets leave from the sender socket, so their source port is the one
			// receive listens on.
			mMSocket.send(packet);
		}
		catch (Exception e)
		{
			if (mMSocket != null) {
				Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
				Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
			}
			Logger.warning(TAG, e);
			return false;
		}	
		return true;
	}

	public boolean msend(String group, int port, String msg)
	{
		// False covers a missing socket, an unresolvable group and a failed send, each logged.
		if (mMSocket == null) {
			Logger.debug(TAG, "[msend] null socket...");
		} else {
			try
			{
				InetAddress multicastGroup = InetAddress.getByName(group);
			
				byte buf[] = msg.getBytes();
				DatagramPacket  packet = new DatagramPacket(buf, buf.length, multicastGroup, port);
				mMSocket.send(packet);
				return true;
			} catch (UnknownHostException e) {
				Logger.warning(TAG, "multicast group = " + group);
				Logger.warning(TAG, e);
			} catch (IOException e) {
				Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
				Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
				Logger.warning(TAG, e);
			}
		}

		return false;
	}
}
