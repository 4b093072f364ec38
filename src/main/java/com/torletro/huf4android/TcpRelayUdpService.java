package com.torletro.huf4android;

import android.util.Log;

import com.torletro.spark.utilities.ByteUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TcpRelayUdpService {
	private static final boolean DEBUG = false;
	private static final String TAG = TcpRelayUdpService.class.getSimpleName();
	
	private static final int VIDEO_PAYLOAD = 96;
	private static final int AUDIO_PAYLOAD = 97;
	
	public interface RelayListener {
		public void onRelayError(Exception e);
	}
	
	private static TcpRelayUdpService instance = new TcpRelayUdpService();
	// Service variables.
	private int	mTcpRelayPort = 0;
	private ServerSocket mTcpListenSocket = null;
	private Thread mTcpRelayThread = null;
	private RelayListener listener = null;
	
	// Handlers currently relaying; they are interrupted on reset.
	private Set<Thread> mServedHandlers = Collections.synchronizedSet(new HashSet<Thread>());
	
	private TcpRelayUdpService() {}
	
	public static TcpRelayUdpService getInstance() {
		return instance;
	}
	
	public int getTcpRelayPort() {
		return mTcpRelayPort;
	}
	
	public synchronized void startRelayService() {
		try {
			// Stopping first means a repeated start never leaves an older listener socket or
			// thread running; because stop resets the port, a restart normally gets a new
			// system-chosen port.
			stopRelayService();
			final InetAddress host = InetAddress.getByName("127.0.0.1");

			// Create listen socket on a port which is auto-assigned by system, for this device's
			// own players only
			this.mTcpListenSocket = new ServerSocket(this.mTcpRelayPort, 0, host);	
			this.mTcpRelayPort = mTcpListenSocket.getLocalPort();
			Log.v(TAG, "Bind to port: " + this.mTcpRelayPort);
			this.mTcpRelayThread = new Thread(TAG + " Listener # " + this.mTcpRelayPort) {
				private boolean isRunning = true;
				public void run() {
					try {
						// Clearing isRunning cannot end a blocked accept(); the loop ends when
						// stopRelayService closes the socket and accept throws.
						while (isRunning) {
							Socket tcpSocket = mTcpListenSocket.accept();
							Log.v(TAG, "accept socket from " + tcpSocket.getRemoteSocketAddress().toString());
							Thread handler = new RelayHandler(tcpSocket);
							handler.start();
							mServedHandlers.add(handler);
						}
					} catch (Exception e) {
						if ("Socket closed".equals(e.getMessage())) {
							Log.w(TAG, "TCP relay socket has been closed.");
						} else {
							Log.e(TAG, "Failed to accept TCP socket request.", e);
						}
					}
				}
				
				public void interrupt() {
					isRunning = false;
					super.interrupt();
				}
			};
			this.mTcpRelayThread.start();
		} catch (Exception e) {
			Log.e(TAG, "Failed to start relay service.", e);
			this.stopRelayService();
		}
	}
	
	public synchronized void setRelayListener(RelayListener listener) {
		// Running handlers are told to stop forwarding before the new listener is stored, so their
		// later errors are never reported to it.
		resetServedHandlers();
		this.listener = listener;
	}
	
	public synchronized void resetServedHandlers() {
		synchronized (mServedHandlers) {
			for (Thread handler : mServedHandlers) {
				handler.interrupt();
			}
		}
		// Because this clears the listener, setRelayListener must assign the new one after calling
		// it.
		this.listener = null;
	}
	
	public synchronized void stopRelayService() {		
		if (this.mTcpRelayThread != null) {
			this.mTcpRelayThread.interrupt();
			this.mTcpRelayThread = null;
		}
		
		if (this.mTcpListenSocket != null) {
			try {
				this.mTcpListenSocket.close();
				this.mTcpListenSocket = null;
				// Reset only when close succeeds; a failed close keeps the old socket and port.
				this.mTcpRelayPort = 0;
			} catch (Exception e) {
				// Shouldn't happen.
				Log.e(TAG, "Failed to close relay service.", e);
			}
		}
	}

	FileWriter logWriter = null;
	private class RelayHandler extends Thread {
		private Socket tcpSocket;
		/**
		 * Volatile because interrupt() clears it from another thread while run() reads it between
		 * packets.
		 */
		private volatile boolean canRelay = true;
		private RelayHandler(Socket tcpSocket) {
			this.setName(TAG + " Handler # " + tcpSocket.getRemoteSocketAddress());
			this.tcpSocket = tcpSocket;
		}

		@Override
		public void run() {
			int totalSize = 0;
			int udpPort = 0;
			int packetLen = 0;
			int payloadType = 0;
			final int maxByte = 8192;
			final byte[] temp = new byte[4];
			final byte[] TCPInputByteArray = new byte[maxByte];
			final byte[] TCPOutputByteArray = new byte[maxByte];
			byte[] payloadByte = new byte[1]; 
			InputStream is = null;
			DatagramPacket udpPacket = null;
			DecimalFormat df3 = new DecimalFormat("0.000");
			DecimalFormat df5 = new DecimalFormat("00000");
			DatagramSocket udpSocket = null;
			InetAddress host = null;
			try {
				is = this.tcpSocket.getInputStream();
				udpSocket = new DatagramSocket();
				host = InetAddress.getByName("127.0.0.1");

				try {
					// Each record: UDP port (4 bytes), payload length (4 bytes), payload.
					readLoop: {
						// A null result from readBuffer is treated as end of stream; ending at a
						// record boundary leaves the loop here without an error.
						while (ByteUtils.readBuffer(is, 4, TCPInputByteArray, temp) != null) {
							udpPort = (int) ByteUtils.byteArrayToLittleEndianInt(temp, true);
							if (ByteUtils.readBuffer(is, 4, TCPInputByteArray, temp) == null) {
								Log.w(TAG, "End of stream in byte for payload length.");
								break readLoop;
							}
							packetLen = (int) ByteUtils.byteArrayToLittleEndianInt(temp, true);
							// The length must fit the 8192-byte buffers and the port must be 0 to
							// 65535; e.g. a length of 9000 throws, ends this connection and is
							// reported to the listener if one is set.
							if (packetLen < 0 || packetLen > maxByte) {
								throw new IOException("Invalid payload length: " + packetLen);
							}
							if (udpPort < 0 || udpPort > 0xFFFF) {
								throw new IOException("Invalid UDP port: " + udpPort);
							}

							if (ByteUtils.readBuffer(is, packetLen, TCPInputByteArray, TCPOutputByteArray) == null) {
								Log.e(TAG, "End of stream in byte for payload.");
								continue;
							}
							
							if (payloadType == 0) {
								System.arraycopy(TCPOutputByteArray, 1, payloadByte, 0, 1);
								// Keeps the low seven bits of the second byte, the RTP payload
								// type without the marker bit; e.g. 0xE0 gives 0x60, which is 96.
								// Only the first payload is inspected.
								payloadType = (int) ByteUtils.byteArrayToBigEndianInt(payloadByte, false) & 0x7F;
							}
												
							// After a reset the stream is still drained, but packets are dropped
							// instead of sent.
							if (canRelay) {
								// Construct UDP packet with port Per RTP payload.
								udpPacket = new DatagramPacket(TCPOutputByteArray, packetLen, host, udpPort);
								udpSocket.send(udpPacket);
							} else {
								Log.w(TAG, "Ignore packet cause of reset");
							}
							
							totalSize += packetLen;
						}
						Log.w(TAG, "End of stream in byte for UDP port.");
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to read from input stream.", e);
					if (canRelay && listener != null) {
						listener.onRelayError(e);
					}
				}
				Log.v(TAG, "Total size handled: " + totalSize);
			} catch (Exception e) {
				Log.e(TAG, "RelayHandler failure.", e);
			} finally {
				closeResource(is, this.tcpSocket, udpSocket);
			}
		}
		
		private void closeResource(InputStream is, Socket tcpSocket, DatagramSocket udpSocket) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.w(TAG, "Failed to close InputStream.");
				}
			}
			
			try {
				if (tcpSocket != null && !tcpSocket.isClosed()) {
					tcpSocket.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Failed to close TCP Socket.");
			}
			
			if (udpSocket != null && !udpSocket.isClosed()) {
				udpSocket.close();
			}
			
			if (logWriter != null) {
				try {
					logWriter.flush();
				} catch (Exception e) {}
			}
			
			// Leaving the set here keeps resetServedHandlers from interrupting handlers that have
			// already finished.
			mServedHandlers.remove(this);
		}
		
		public void interrupt() {
			// Clearing the flag makes the handler drop further packets and stop reporting errors;
			// the stream is still read until it ends or fails.
			this.canRelay = false;
			super.interrupt();
		}
	}
}
