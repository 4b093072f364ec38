/*
 * Advertises one UPnP media renderer over SSDP multicast and answers M-SEARCH queries for it.
 * start opens a multicast socket on the first host address, registers an M-SEARCH handler with it,
 * sends a byebye burst, then starts a thread running run, which repeats alive notifications.
 * Incoming searches pass through MSearchResponseHandler to responseMSearch and
 * sendMSearchResponse, which reply by unicast to the sender. stop ends the loop, sends byebye
 * while the socket is still open, then closes the socket and shuts the handler's pool. mSocket is
 * the shared state: every sender reads it once and does nothing when it is null.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.utilities.HostInterface;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.dmr.spark.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSDPDevice implements Runnable {
	private static final String TAG = "SSDPDevice";

	private static final String strServicePrefix = "urn:schemas-upnp-org:service:";

	/**
	 * Volatile because the advertiser thread and the search-handler threads read it while start
	 * and stop replace it. A null value means the device is stopped.
	 */
	private volatile SSDPMUSocket mSocket = null;	
	private MSearchResponseHandler mMSearchResponseHandler = null;
	private String mHTTPPort = "";
	private String mDeviceUuid = null;
	/**
	 * Sent as CACHE-CONTROL max-age in both alive notifications and search responses.
	 */
	private int mMaxAge = 1800;					// in seconds
	/**
	 * Pause between alive rounds; it is far shorter than mMaxAge, so a listener sees many
	 * refreshes before an entry expires.
	 */
	private int mNotifyPeriod = 20;				// in seconds
	private String mServerString = "Android, UPnP/1.0, TorleTro Android Renderer/1.0.0";
	/**
	 * Service type URNs advertised in every round and in replies to ssdp:all. With a "DMR" device
	 * type it holds three entries.
	 */
	private ArrayList<String> mServices = new ArrayList<String>();
	/**
	 * run loops only while this field refers to the running thread, so setting it to null is how
	 * stop ends the loop.
	 */
	private volatile Thread mAdvertisementThread = null;

	public SSDPDevice(String DeviceType, String uuid) {
		mDeviceUuid = uuid;
		
		if (DeviceType.equals("DMR")) {
			addService(strServicePrefix+"AVTransport:1");
			addService(strServicePrefix+"ConnectionManager:1");
			addService(strServicePrefix+"RenderingControl:1");
			
		}
	}
	
	public String getUuid(){
		return mDeviceUuid;
	}
	
	public void setHTTPPort(String strHTTPPort){
		mHTTPPort = strHTTPPort;
	}

	@Override
	protected void finalize() {
	}

	/**
	 * Periodically sends alive notifications while this thread is the advertisement thread.
	 */
	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();

		// Each round sends 3 + mServices.size() notifications, each sent twice; with the three DMR
		// services that is 12 datagrams every 20 seconds.
		while (thisThread == mAdvertisementThread) {
			// A random pause of 50 to 100 ms before each round. The check after it lets a stop
			// made during the pause end the loop before anything is sent.
			long delay = MiscUtils.getRandomNumber(50, 100);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Logger.warning("SSDPDevice", e);
			}
			if (thisThread != mAdvertisementThread)
				break;
			sendNotify("ssdp:alive", getUuid() + "::upnp:rootdevice", "upnp:rootdevice");
			sendNotify("ssdp:alive", getUuid(), getUuid());
			sendNotify("ssdp:alive", getUuid() + "::urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:device:MediaRenderer:1");

			for (int idx = 0; idx < mServices.size(); idx++) {
				sendNotify("ssdp:alive", getUuid() + "::" + mServices.get(idx).toString(), mServices.get(idx).toString());
			}

			// stop interrupts this sleep, so the loop re-checks mAdvertisementThread at once
			// instead of waiting out the period.
			try {
				Thread.sleep(mNotifyPeriod * 1000);
			} catch (InterruptedException e) {
				Logger.warning("SSDPDevice", e);
			}
		}
	}

	/**
	 * Builds one NOTIFY message and multicasts it to the SSDP group. NTS picks the header set:
	 * alive carries LOCATION, SERVER, CACHE-CONTROL and NT, while byebye carries only HOST, NTS
	 * and USN. USN is the uuid, or uuid::type for the root, device and service entries.
	 */
	private void sendNotify(String NTS, String USN, String NT) {
		// Read once into a local so that a concurrent stop cannot turn it null between the check
		// and the sends.
		SSDPMUSocket socket = mSocket;
		if (socket == null)
			return;

		SSDPRequest request = new SSDPRequest();
		request.setStatusLine("NOTIFY * HTTP/1.1");

		if (NTS.equals("ssdp:alive")) {
			try {
				// status line: NOTIFY * HTTP/1.1
				request.setParam("LOCATION", "http://" + getCurrentHostAddress() + ":" + mHTTPPort + "/");
				request.setParam("HOST", "239.255.255.250:1900");	// MULTICAST_IP_ADDRESS
				request.setParam("SERVER", mServerString);
				request.setParam("NTS", NTS);
				request.setParam("USN", USN);
				request.setParam("CACHE-CONTROL", "max-age=" + mMaxAge);
				request.setParam("NT", NT);
			} catch (SSDPException e) {
				e.printStackTrace();
			}
		} else if (NTS.equals("ssdp:byebye")) {
			try {
				request.setParam("HOST", "239.255.255.250:1900");
				request.setParam("NTS", NTS);
				request.setParam("USN", USN);
			} catch (SSDPException e) {
				e.printStackTrace();
			}
		}

		String requestData = request.getData();
		// Every message is sent twice, which gives a lost UDP datagram a second chance.
		socket.msend("239.255.255.250", 1900, requestData);
		socket.msend("239.255.255.250", 1900, requestData);
	}


	/**
	 * Binds to the first host address only; it returns false and leaves mSocket null when there is
	 * none, so start gives up.
	 */
	private boolean initMUSocket() {
		boolean result = false;
		
		int nHostAddrs = HostInterface.getNHostAddresses();
		if (nHostAddrs > 0) {
			mSocket = new SSDPMUSocket(HostInterface.getHostAddress(0));
			mSocket.start();
			result = true;
		}	
		return result;
	}

	/**
	 * Two rounds of byebye for the root, the uuid, the device type and each service, 100 ms apart.
	 * Since sendNotify also sends each message twice, every entry goes out four times.
	 */
	private void advertiseByebye() {
		for (int idx1 = 0; idx1 < 2; idx1++) {
			sendNotify("ssdp:byebye", getUuid() + "::upnp:rootdevice", "upnp:rootdevice");
			sendNotify("ssdp:byebye", getUuid(), getUuid());
			sendNotify("ssdp:byebye", getUuid() + "::urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:device:MediaRenderer:1");
			for (int idx2 = 0; idx2 < mServices.size(); idx2++) {
				sendNotify("ssdp:byebye", getUuid() + "::" + mServices.get(idx2).toString(), mServices.get(idx2).toString());
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Does nothing if the socket already exists, so a second call cannot start a second
	 * advertiser.
	 */
	public void start() {
		if (mSocket == null) {
			if (initMUSocket()) {
				mMSearchResponseHandler = new MSearchResponseHandler();
				// The key must match the received status line after both sides are upper-cased by
				// SSDPMUSocket.
				mSocket.addSSDPRequestHandler("M-SEARCH * HTTP/1.1", mMSearchResponseHandler);
			} else {
				// no host address available
				return;
			}
			StringBuffer name = new StringBuffer("SSDP Device Advertiser/");
			String localAddr = mSocket.getLocalAddress();
			if ((localAddr != null) && (localAddr.length() > 0)) {
				name.append(mSocket.getLocalAddress()).append(':');
				name.append(mSocket.getLocalPort()).append(" -> ");
				name.append(mSocket.getMulticastGroup());
			}
			// The byebye burst runs before the first alive round, which clears any stale entries
			// listeners may hold for this uuid.
			advertiseByebye();

			mAdvertisementThread = new Thread(this, name.toString());
			mAdvertisementThread.start();
		}
	}

	
	public void stop() {
		if (mSocket != null) {
			if (mAdvertisementThread != null) {
				mAdvertisementThread.interrupt();
				mAdvertisementThread= null;
			}
			
			// Send byebye notification
			advertiseByebye();
			
			if (mSocket != null) {
				mSocket.removeSSDPRequestHandler("M-SEARCH * HTTP/1.1");
				mSocket.stop();
				mSocket = null;
			}
			
			if (mMSearchResponseHandler != null)
			{
				mMSearchResponseHandler.stop();
				mMSearchResponseHandler = null;
			}
		}
	}

	
	public void addService(String st) {
		mServices.add(st);
	}

	public void removeService(String st) {
		mServices.remove(st);
	}

	/**
	 * ssdp:all gets one response per advertised type. A specific target gets one response only if
	 * it matches a fixed list (case-insensitive), and the reply echoes ST as received. A service
	 * added later through addService is answered only under ssdp:all.
	 */
	private void responseMSearch(String ST, String remoteAddr, int port) {
		if (ST.equalsIgnoreCase("ssdp:all")) {
			sendMSearchResponse("upnp:rootdevice", remoteAddr, port);
			sendMSearchResponse(mDeviceUuid, remoteAddr, port);
			sendMSearchResponse("urn:schemas-upnp-org:device:MediaRenderer:1", remoteAddr, port);
			for (int idx = 0; idx < mServices.size(); idx++) {
				sendMSearchResponse(mServices.get(idx).toString(), remoteAddr, port);
			}
		} else if (ST.equalsIgnoreCase("upnp:rootdevice") 
				|| ST.equalsIgnoreCase(mDeviceUuid)
				|| ST.equalsIgnoreCase("urn:schemas-upnp-org:device:MediaRenderer:1")
				|| ST.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1")
				|| ST.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1")
				|| ST.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1")) {
			sendMSearchResponse(ST, remoteAddr, port);
		}
	}

	private void sendMSearchResponse(String ST, String remoteIP, int remotePort) {
		SSDPMUSocket socket = mSocket;
		if (socket == null)
			return;

		SSDPMSearchResponse resp = null;
		// Built from the socket's local address and the HTTP port set by setHTTPPort; the port is
		// an empty string until that is called.
		String location = "http://" + getCurrentHostAddress() + ":" + mHTTPPort + "/";
		try {
			resp = new SSDPMSearchResponse(ST, mDeviceUuid, location, mMaxAge, mServerString, "");
		} catch (SSDPException e) {
			e.printStackTrace();
		}
		socket.send(remoteIP, remotePort, resp.getData());
	}

	private String getCurrentHostAddress() {
		SSDPMUSocket socket = mSocket;
		// Returns "" when stopped, so a URL built at that moment has no host.
		return (socket == null) ? "" : socket.getLocalAddress().toString(); 
	}

	/**
	 * Runs each search reply on a pool of at most 10 threads with a queue of one. When all threads
	 * are busy and the queue is full, execute throws, and the reply then runs on the socket's
	 * receive thread, which sleeps there first.
	 */
	private class MSearchResponseHandler implements ISSDPRequestHandler {
		int m_corePoolSize = 10;
		int m_maxPoolSize = 10;
		long m_keepAliveTime = 10;
		ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(1);
		private ThreadPoolExecutor m_threadpool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);
		
		protected void stop() {
			if (m_threadpool != null) {
				m_threadpool.shutdown();
				m_threadpool = null;
			}
		}
		
		@Override
		public void handleRequest(final SSDPRequest request, final String remoteAddr, final int port) {
			class RequestHandler implements Runnable {
				SSDPRequest mRequest = null;
				String mRemoteAddr = null;
				int mPort = 0;
				public RequestHandler(SSDPRequest request, String remoteAddr, int port) {
					mRequest = request;
					mRemoteAddr = remoteAddr;
					mPort = port;
				}
				@Override
				public void run() {
					// wait random amount of time then respond
					String searchTarget = mRequest.getParam("ST");
					if (searchTarget == null)
						return;

					int mx = 1;
					String mxParam = mRequest.getParam("MX");
					if (mxParam != null) {
						try {
							mx = Integer.parseInt(mxParam.trim());
						} catch (NumberFormatException e) {
							mx = 1;
						}
					}
					// MX is clamped to 1..5 seconds, and a missing or unparsable value counts as
					// 1. For example, "MX: 3" gives MiscUtils.getRandomNumber(0, 3000) ms of delay
					// before replying.
					if (mx > 5)
						mx = 5;
					else if (mx < 1)
						mx = 1;

					int wait = MiscUtils.getRandomNumber(0, mx*1000);
					long delay = wait;
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						Logger.warning("SSDPDevice", e);
					}
					responseMSearch(searchTarget, mRemoteAddr, mPort);
				}
			};

			try {
				m_threadpool.execute(new RequestHandler(request, remoteAddr, port));
			} catch (RejectedExecutionException e1) {
				new RequestHandler(request, remoteAddr, port).run();
			}
		}
	}
	

}
