package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.utilities.Logger;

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
 * mListenSocket is bound to the multicast port and joined to the group. mMSocket is never bound
 * here, so Java binds it to an ephemeral port on its first send or receive.
 */
public class MUSocket {

    private static final String TAG = "MUSocket";

    private static final int BUFFERSIZE = 1024;

    private MulticastSocket mMSocket = null;
    private MulticastSocket mListenSocket = null;

    private InetSocketAddress mMulticastGroup = null;
    private NetworkInterface mMulticastIf = null;

    /**
     * Separate buffers keep receive and receiveNotify from overwriting each other, but each method
     * reuses its own. Datagrams longer than 1024 bytes are truncated.
     */
    private byte[] m_responderBuf = new byte[BUFFERSIZE];
    private byte[] m_notifyBuf = new byte[BUFFERSIZE];

    /**
     * The result of open is discarded, so a failed open leaves some fields null.
     */
    public MUSocket(String bindAddr, int multicastPort, String group) {
        open(bindAddr, multicastPort, group);
    }


    /**
     * close can run again after an explicit close, because it nulls each socket it handles.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * Get the address for this socket.
     *
     * @return a string containing the local host address.
     */
    public String getLocalAddress() {

        if (mMulticastGroup == null || mMulticastIf == null) {
            return "";
        }

        // Returns the first interface address of the group's family, e.g. an IPv4 group gives the
        // interface's IPv4 address. Returns "" if nothing matches or open did not finish.
        InetAddress mcastAddr = mMulticastGroup.getAddress();

        for (Enumeration<InetAddress> addrs = mMulticastIf.getInetAddresses(); addrs.hasMoreElements(); ) {
            InetAddress addr = addrs.nextElement();

            if (mcastAddr instanceof Inet6Address && addr instanceof Inet6Address)
                return addr.getHostAddress();
            if (mcastAddr instanceof Inet4Address && addr instanceof Inet4Address)
                return addr.getHostAddress();
        }
        return "";
    }

    /**
     * Get the port number this socket is listening on.
     *
     * @return the port number.
     */
    public int getLocalPort() {
        // Returns 0 until mMSocket is bound by its first send or receive.
        return mMSocket.getLocalPort();
    }

    /**
     * Get the multicast group address
     *
     * @return the multicast grou address
     */
    public String getMulticastGroup() {
        // Requires that open has set the group; otherwise this throws NullPointerException.
        return mMulticastGroup.getAddress().getHostAddress();
    }

    /**
     * Open the specific multicast port an bind to a interface
     *
     * @param bindAddr The interface to bind to
     * @param multicastPort Multicast port
     * @param multicastGroup Multicast group
     * @return true for a successful creation
     */
    public boolean open(InetAddress bindAddr, int multicastPort, String multicastGroup) {
        try {
            // Created unbound so options can be set first. This socket is never bound or joined to
            // the group.
            mMSocket = new MulticastSocket(null);
            // Multicast goes out on the bind interface, not the default route.
            mMSocket.setInterface(bindAddr);
            mMSocket.setReuseAddress(true);
            // TTL 4 limits outgoing multicast from this socket to four router hops.
            mMSocket.setTimeToLive(4);

            // Wildcard address with the multicast port only; group membership below selects the
            // traffic.
            InetSocketAddress multicastPortAddr = new InetSocketAddress(multicastPort);
            mMulticastGroup = new InetSocketAddress(
                    InetAddress.getByName(multicastGroup),
                    multicastPort);
            // Null if no interface has bindAddr; joinGroup then uses the default interface, and
            // getLocalAddress returns "".
            mMulticastIf = NetworkInterface.getByInetAddress(bindAddr);

            // SO_REUSEADDR must be set before bind so other sockets on this host can share the
            // multicast port.
            mListenSocket = new MulticastSocket(null);
            mListenSocket.setReuseAddress(true);
            mListenSocket.bind(multicastPortAddr);
            mListenSocket.setTimeToLive(4);
            mListenSocket.joinGroup(mMulticastGroup, mMulticastIf);

        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        }

        return true;
    }

    /**
     * Open the specific multicast port an bind to a interface
     *
     * @param bindAddr The interface to bind to
     * @param port Multicast port
     * @param mCastAddr Multicast group
     * @return true for a successful creation
     */
    public boolean open(String bindAddr, int port, String mCastAddr) {
        try {
            // A bind address that cannot be resolved also returns false.
            return open(InetAddress.getByName(bindAddr), port, mCastAddr);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        }
    }

    /**
     * Close the multicast socket
     *
     * @return true for a successful close
     */
    public boolean close() {
        // Every step runs even after an earlier failure; the result is false if any step failed.
        boolean bRet = true;

        if (mMSocket != null) {
            try {
                if (!mMSocket.isClosed()) {
                    mMSocket.close();
                }
            } catch (Exception e) {
                bRet = false;
                Logger.warning(TAG, "[mMsocket]" + e);
            }
            mMSocket = null;
        }

        if (mListenSocket != null) {
            if (!mListenSocket.isClosed()) {
                try {
                    // Leaves the group before closing the socket.
                    mListenSocket.leaveGroup(mMulticastGroup, mMulticastIf);
                } catch (Exception e) {
                    bRet = false;
                    Logger.warning(TAG, "[mListenSocket] leaveGroup fail, " + e);
                }
                try {
                    mListenSocket.close();
                } catch (Exception e) {
                    bRet = false;
                    Logger.warning(TAG, "[mListenSocket] close socket error, " + e);
                }
            }
            mListenSocket = null;
        }

        return bRet;
    }

    /**
     * Receive the multicast from the socket
     *
     * @ return the data of multicast
     */
    public DatagramPacket receive() {
        if (mMSocket == null) {
            Logger.debug(TAG, "[receive] null socket...");
            return null;
        }
        DatagramPacket dp = new DatagramPacket(m_responderBuf, m_responderBuf.length);
        try {
            // Blocks until a datagram arrives; no timeout is set. Closing the socket from another
            // thread makes this return null.
            mMSocket.receive(dp);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return null;
        }
        return dp;
    }

    public DatagramPacket receiveNotify() {
        if (mListenSocket == null) {
            Logger.debug(TAG, "[receiveNotify] null socket...");
            return null;
        }
        DatagramPacket dp = new DatagramPacket(m_notifyBuf, m_notifyBuf.length);
        try {
            // Blocks until a datagram arrives; no timeout is set. Closing the socket from another
            // thread makes this return null.
            mListenSocket.receive(dp);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return null;
        }
        return dp;
    }

    /**
     * Send multicast message to the multicast group from a new socket,
     * bound to the given local address and port when both are set
     *
     * @ param msg The multicast message to send
     * @ param bindAddr The local address to bind to
     * @ param bindPort The local port to bind to
     * @ return true for successful send
     */
    public boolean send(String msg, String bindAddr, int bindPort) {
        MulticastSocket msock = null;
        try {
            // A fixed local port needs both values set; otherwise the new socket takes an
            // ephemeral port with the default TTL of 1.
            if(bindAddr!=null && bindPort>0) {
                msock = new MulticastSocket(null);
                msock.bind(new InetSocketAddress(bindAddr, bindPort));
            } else {
                msock = new MulticastSocket();
            }

            byte[] buf = msg.getBytes();
            DatagramPacket dgmPacket = new DatagramPacket(buf, buf.length, mMulticastGroup);
            msock.send(dgmPacket);
            msock.close();
            return true;
        } catch (Exception e) {
            if (msock != null) {
                msock.close();
            }
            Logger.warning(TAG, e);
            return false;
        }
    }

    /**
     * Send response to remote address (Unicast)
     *
     * @ param addr The address to receive
     * @ param port The port to receive
     * @ param msg The multicast message to send
     * @ return true for successful send
     */
    public boolean send(String addr, int port, String msg) {

        if (mMSocket == null) {
            Logger.debug(TAG, "[send] null socket...");
            return false;
        }

        boolean bRet = true;

        try {
            InetAddress inetAddr = InetAddress.getByName(addr);
            byte[] buf = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddr, port);
            // Sent from mMSocket, so the reply comes from that socket's port.
            mMSocket.send(packet);
        } catch (Exception e) {
            bRet = false;
            Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
            Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
            Logger.warning(TAG, e);
        }

        return bRet;
    }

    /**
     * Send response to remote address (multicast)
     * @ param mcastAddr The address to receive
     * @ param mcastPort The port to receive
     * @ param msg The multicast message to send
     * @ return true for successful send
     */
    public boolean msend(String mcastAddr, int mcastPort, String msg) {

        if (mMSocket == null) {
            Logger.debug(TAG, "[msend] null socket...");
            return false;
        }

        try {
            InetAddress multicastGroup = InetAddress.getByName(mcastAddr);
            byte[] buf = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, multicastGroup, mcastPort);
            // Uses the given group and port rather than mMulticastGroup, with this socket's TTL of
            // 4.
            mMSocket.send(packet);
        } catch (UnknownHostException e) {
            Logger.warning(TAG, "multicast group = " + mcastAddr);
            Logger.warning(TAG, e);
            return false;
        } catch (IOException e) {
            Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
            Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
            Logger.warning(TAG, e);
            return false;
        }
        return true;
    }
}
