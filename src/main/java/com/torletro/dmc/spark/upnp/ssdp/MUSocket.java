/*
 * Manages two multicast UDP sockets for SSDP traffic. One sending socket is tied to a chosen
 * interface and is also read by receive(). One listening socket is bound to the group port on all
 * local addresses, joins the multicast group, and feeds receiveNotify. The constructor calls open
 * at once and only logs a failure, so the other methods check for null sockets and return null or
 * false. Each receive method reuses its own fixed buffer, and close leaves the group before
 * releasing the listening socket.
 */
package com.torletro.dmc.spark.upnp.ssdp;

import com.torletro.dmc.spark.utilities.Logger;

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

/**
 * Handles reading/writing UDP packets from/to UDP sockets through MulticastSocket.
 */

public class MUSocket {
    private final static String TAG = "MUSocket";
    /**
     * The socket truncates any received packet longer than this.
     */
    private final static int BUFFERSIZE = 1024;
    /**
     * Sends unicast and multicast messages out of the interface set in open, and is also read by
     * receive().
     */
    private MulticastSocket mMSocket = null;
    /**
     * Bound to the group port on the wildcard address and joined to the group; read by
     * receiveNotify.
     */
    private MulticastSocket mListenSocket = null;
    private InetSocketAddress mMulticastGroup = null;
    private NetworkInterface mMulticastIf = null;

    /**
     * Reused by every receive() call, so the next call overwrites a returned packet's data, which
     * must be consumed first.
     */
    private byte[] m_responderBuf = new byte[BUFFERSIZE];
    private byte[] m_notifyBuf = new byte[BUFFERSIZE];

    public MUSocket(String anBindAddr, int anBindPort, String anMCastGrp) {
        open(anBindAddr, anBindPort, anMCastGrp);
    }

    /**
     * Releases the sockets if the object is garbage collected without a call to close; close
     * tolerates null or already closed sockets.
     */
    protected void finalize() {
        this.close();
    }

    public String getLocalAddress() {
        if (mMulticastGroup == null || mMulticastIf == null) {
            return "";
        }

        InetAddress multicastAddr = mMulticastGroup.getAddress();

        for (Enumeration<InetAddress> addrs = mMulticastIf.getInetAddresses(); addrs.hasMoreElements();) {
            InetAddress addr = addrs.nextElement();
            if (multicastAddr instanceof Inet6Address && addr instanceof Inet6Address)
                return addr.getHostAddress();
            else if (multicastAddr instanceof Inet4Address && addr instanceof Inet4Address)
                return addr.getHostAddress();
        }

        return "";
    }

    /**
     * Requires an open sending socket; close sets the field to null.
     */
    public int getLocalPort() {
        return mMSocket.getLocalPort();
    }

    public String getMulticastGroup() {
        return mMulticastGroup.getAddress().getHostAddress();
    }

    public boolean open(InetAddress anBindAddr, int anBindPort, String anMCastGrp) {
        try {
            // create the socket for sending multicast message
            
            mMSocket = new MulticastSocket(null);
            // Outgoing multicast leaves through the interface that owns anBindAddr.
            mMSocket.setInterface(anBindAddr);
            mMSocket.setReuseAddress(true);
            // ttl should not be greater than 4.
            mMSocket.setTimeToLive(4);
            // create the socket for receiving multicast message
            InetSocketAddress serverAddr = new InetSocketAddress(anBindPort);
            // The group address and the listening socket share the same port.
            mMulticastGroup = new InetSocketAddress(InetAddress.getByName(anMCastGrp), anBindPort);
            // Null if no interface owns the address; joinGroup then falls back to the socket's
            // default interface.
            mMulticastIf = NetworkInterface.getByInetAddress(anBindAddr);

            mListenSocket = new MulticastSocket(null);
            // Reuse must be enabled before bind to take effect, which lets other listeners share
            // the port.
            mListenSocket.setReuseAddress(true);
            mListenSocket.bind(serverAddr);
            // ttl should not be greater than 4.
            mListenSocket.setTimeToLive(4);
            mListenSocket.joinGroup(mMulticastGroup, mMulticastIf);

        } catch (Exception e) {
            // Sockets created before the failure stay assigned; the caller only sees false.
            Logger.warning(TAG, e);
            return false;
        }
        return true;
    }

    public boolean open(String anBindAddr, int anBindPort, String anMCastGrp) {
        try {
            return open(InetAddress.getByName(anBindAddr), anBindPort, anMCastGrp);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        }
    }

    /**
     * Each step is tried even if an earlier one fails, and the result is false if any step failed.
     * Leaving the group comes before closing, because a closed socket can no longer leave it.
     */
    public boolean close() {
        boolean bRet = true;
        if (mMSocket != null) {
            try {
                if (!mMSocket.isClosed()) {
                    mMSocket.close();
                }
            } catch (Exception e) {
                Logger.warning(TAG, "[mMsocket]" + e);
                bRet = false;
            }

            mMSocket = null;
        }

        if (mListenSocket != null && !mListenSocket.isClosed()) {
            try {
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

    /**
     * Blocks until a datagram arrives on the sending socket; returns null on an error or when the
     * socket is missing.
     */
    public DatagramPacket receive() {
        DatagramPacket dp;

        if (mMSocket == null) {
            Logger.debug(TAG, "[receive] null socket...");
            return null;
        }

        dp = new DatagramPacket(m_responderBuf, m_responderBuf.length);

        try {
            mMSocket.receive(dp);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            dp = null;
        }

        return dp;
    }

    /**
     * Works like receive, but reads multicast traffic from the listening socket into its own
     * buffer.
     */
    public DatagramPacket receiveNotify() {
        DatagramPacket dp;

        if (mListenSocket == null) {
            Logger.debug(TAG, "[receiveNotify] null socket...");
            return null;
        }

        dp = new DatagramPacket(m_notifyBuf, m_notifyBuf.length);

        try {
            mListenSocket.receive(dp);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            dp = null;
        }

        return dp;
    }

    /**
     * Uses a short-lived socket, bound to addr:port when both are given and to any free port
     * otherwise. It always sends to the joined group, not to addr, and closes after one send.
     */
    public boolean send(String data, String addr, int port) {
        MulticastSocket msock = null;

        try {
            if (addr != null && port > 0) {
                msock = new MulticastSocket(null);
                msock.bind(new InetSocketAddress(addr, port));
            } else 
                msock = new MulticastSocket();
            
            // getBytes uses the platform default charset.
            byte[] buf = data.getBytes();
            DatagramPacket dgmPacket = new DatagramPacket(buf, buf.length,
                    mMulticastGroup);
            msock.send(dgmPacket);
            msock.close();

        } catch (Exception e) {
            Logger.warning(TAG, e);
            if (msock != null) {
                msock.close();
            }
            return false;
        }
        return true;
    }

    public boolean send(String anUDSN, int aPort, String anMessage) {
        if (mMSocket == null) {
            Logger.debug(TAG, "[send] null socket...");
            return false;
        }

        try {
            // Resolves the host name on each call; a resolution or send failure is logged with the
            // socket's local address and port.
            InetAddress inetDSN = InetAddress.getByName(anUDSN);
            byte[] buf = anMessage.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, inetDSN, aPort);

            // Send the packet to the given address
            Logger.debug(TAG, "[send] socket sending ...");
            this.mMSocket.send(packet);

            return true;
        } catch (Exception e) {
            Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
            Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
            Logger.warning(TAG, e);
            return false;
        }
    }

    /**
     * Works like the three-argument send, except that an unresolvable address is logged with its
     * name, and I/O errors with the socket's address and port.
     */
    public boolean msend(String anMUSN, int aPort, String anMessage) {
        boolean bRet = false;

        if (mMSocket == null) {
            Logger.debug(TAG, "[msend] null socket...");
        } else {
            try {
                InetAddress inetMUSN = InetAddress.getByName(anMUSN);
                byte[] buf = anMessage.getBytes();
                DatagramPacket packet = new DatagramPacket(buf, buf.length, inetMUSN, aPort);

                // Send the packet to multicast group
                Logger.debug(TAG, "[msend] socket msending ...");
                this.mMSocket.send(packet);
                bRet = true;
            } catch (UnknownHostException e) {
                Logger.warning(TAG, "multicast group = " + anMUSN);
                Logger.warning(TAG, e);
            } catch (IOException e) {
                Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
                Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
                Logger.warning(TAG, e);
            }
        }

        return bRet;
    }

}
