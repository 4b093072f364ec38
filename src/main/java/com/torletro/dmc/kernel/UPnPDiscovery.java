/*
 * Discovers UPnP devices over SSDP and forwards each device event, as a JSON string, to JavaScript
 * callbacks through m_HufJS.AddJSFunction. startDiscovery starts the HTTP server, sends an SSDP
 * search through SSDPClient with this object as its callback, and schedules a periodic alive
 * monitor. alive, update, response and depart forward to JavaScript only while discovery is
 * running. Announcements that arrive while notification is off are held in deviceNotifyQueue until
 * enableSSDPNotify flushes them. The monitor searches again and probes each silent monitored
 * device over HTTP, reporting it as departed if the probe fails.
 */
package com.torletro.dmc.kernel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torletro.dmc.spark.upnp.ssdp.SSDPException;
import com.torletro.dmc.spark.utilities.HostInterface;
import com.torletro.dmc.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class UPnPDiscovery implements ISSDPPacketRspCallback
{
	private static final String TAG = "UPnPDiscovery";
	/**
	 * True from startDiscovery until stopDiscovery; every forward to JavaScript and the Wi-Fi
	 * disconnect report check it.
	 */
	private boolean m_status = false;
	/**
	 * When false, alive queues announcements, while depart, update and response drop theirs.
	 */
	private boolean m_enableSSDPNotify = false;
	private SSDPClient m_client = null;
	private IHufJS m_HufJS = null;
	public UPnPHttpServer m_HttpServer = null;
	private Timer m_Timer = null;
	/**
	 * Maps USN to location URL, and is locked on itself wherever the code synchronizes.
	 */
	private HashMap<String, String> m_monitoredDeviceMap = new HashMap<String, String>();
	/**
	 * Per-round copy of the monitored map: response removes devices that answer, and the entries
	 * left are probed over HTTP.
	 */
	private HashMap<String, String> m_unrespondDeviceMap = new HashMap<String, String>();
	private AliveMonitorTask m_aliveMonitorTask = null;
	/**
	 * True only during a monitor round's response window, which switches response into checking
	 * mode.
	 */
	private boolean m_isMonitorResponse = false;
	/**
	 * Also parsed as an integer by AliveMonitorTask to size the response window, so it must be
	 * numeric.
	 */
	private String m_MX = "3";
	private static final int m_AliveTimeout = 30*1000; // milliseconds

	int m_corePoolSize = 1;
	int m_maxPoolSize = 1;
	long m_keepAliveTime = 5;
	/**
	 * With one thread and five queue slots, execute throws RejectedExecutionException once all are
	 * busy, and startDiscovery then falls back to a dedicated thread.
	 */
	ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(5);
	private ThreadPoolExecutor m_threadpool = null;

	/**
	 * Set while a round waits and probes, so timer runs that overlap it only resend a search.
	 */
	private boolean m_isMonitorProcessing = false;
	private BroadcastReceiver mWifiReceiver = null;
	/**
	 * True once a disconnect has been reported, so it is not reported twice and the next Wi-Fi
	 * connect is reported exactly once.
	 */
	private boolean mHandleNetworkChange = false;
	/**
	 * A set, so identical JSON strings are queued only once.
	 */
	private Set<String> deviceNotifyQueue = null;

	private static final String sUSNTagBegin = "\"usn\":\"";
	private static final String sUSNTagEnd = "\",";
	private static final String sUSNJSONBegin = "{\"usn\":\"";
	private static final String sUSNJSONEnd = "\"}";
	/**
	 * Skips past sUSNTagBegin: in {"usn":"uuid:x",...} the tag starts at 1, the value at 8, and
	 * the terminator at 14 gives "uuid:x".
	 */
	private static final int nLengthUSNTag = 7;	// length of "\"usn\":\""
	
	/**
	 * Registers the Wi-Fi receiver at once, so m_HufJS must already supply an activity.
	 */
	public UPnPDiscovery(IHufJS hufJS) {
		m_HufJS = hufJS;
		m_client = new SSDPClient();
		m_status = false;
		m_enableSSDPNotify = false;

		initWifiStateObserver();
		m_threadpool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize,
				m_keepAliveTime, TimeUnit.SECONDS, m_queue);
		// enableSSDPNotify and alive also lock this set explicitly, so a flag change and a flush
		// cannot interleave with an enqueue.
		deviceNotifyQueue = Collections.synchronizedSet(new HashSet<String>());
	}

	protected void finalize() {
		if (m_threadpool != null) {
			m_threadpool.shutdown();
			m_threadpool = null;
		}
	}

	private void initWifiStateObserver() {
		IntentFilter wifiIntentFilter = new IntentFilter();
		wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mWifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Compares the new supplicant state by its string form, and reports only while
				// discovery runs and no disconnect is pending.
				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					if (intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)
							.toString().equalsIgnoreCase("DISCONNECTED")
							&& m_status && !mHandleNetworkChange) {
						mHandleNetworkChange = true;
						handleNetworkChange(false);

					}
				} else if (action
						.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo networkInfo = (NetworkInfo) intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					
					// A reconnect is reported only after a disconnect was reported by either
					// branch.
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
							&& networkInfo.isConnected()) {
						if (mHandleNetworkChange) {
							mHandleNetworkChange = false;
							handleNetworkChange(true);
						}
					}

					else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
							&& !networkInfo.isConnected()) {
						// A Wi-Fi loss seen here is handled like the supplicant one, so whichever
						// broadcast arrives first reports it.
						if (m_status && !mHandleNetworkChange) {
							mHandleNetworkChange = true;
							handleNetworkChange(false);
						}
					}
				}
			}
		};
		m_HufJS.getActivity().getApplicationContext()
				.registerReceiver(mWifiReceiver, wifiIntentFilter);
	}

	public void handleNetworkChange(boolean isConnected) {
		// The boolean reaches JavaScript as the string "true" or "false".
		String[] params = {"" + isConnected};
		m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onNetworkChange", params);
	}

	public void enableSSDPNotify() {
		Logger.debug(TAG,
				"[enableSSDPNotify] UI call enableSSDPNotify to set m_enableSSDPNotify = true");
		// Under the lock, a concurrent alive either sees the flag already true or has its item
		// flushed here.
		synchronized (deviceNotifyQueue) {
		m_enableSSDPNotify = true;

		if (deviceNotifyQueue.size() > 0) {
			Iterator<String> iterator = deviceNotifyQueue.iterator();
			while (iterator.hasNext()) {
				final String tmpStr = iterator.next();
				String[] params = {tmpStr};
				m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", params);
			}
			deviceNotifyQueue.clear();
		}
		}
	}

	public void disableSSDPNotify() {
		Logger.debug(TAG,
				"[disableSSDPNotify] UI call disableSSDPNotify to set m_enableSSDPNotify = false");
		m_enableSSDPNotify = false;
	}

	/**
	 * Any value but exactly "Yes" disables the callback, and m_HttpServer must already exist.
	 */
	public void enableHttpServerCallback(String IsNeed) {
		if (IsNeed.equals("Yes"))
			m_HttpServer.enableCallback(true);
		else
			m_HttpServer.enableCallback(false);
	}

	/**
	 * Looks up isWifiApEnabled by reflection on the WifiManager instance; any reflection failure
	 * is printed and yields false.
	 */
	public boolean isWifiApEnabled() {
		boolean isWifiApEnabled = false;
		WifiManager wifiMgr = (WifiManager) m_HufJS.getActivity().getSystemService(Context.WIFI_SERVICE);

		try {
			Method isWifiApEnabledMethod = wifiMgr.getClass().getMethod("isWifiApEnabled",
					(Class[]) null);

			if (isWifiApEnabledMethod != null) {
				isWifiApEnabled = (Boolean) (isWifiApEnabledMethod.invoke(wifiMgr,
						(Object[]) null));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return isWifiApEnabled;
	}

	public void startDiscovery(String MX) {
		if (m_Timer == null)
			m_Timer = new Timer("UPnPDiscovery Timer");
		m_MX = MX;
		// Hotspot mode restricts HostInterface with USE_ONLY_CLASSC_ADDR before any socket is
		// opened.
		if (isWifiApEnabled()) {
			// Wifi AP mode case
			HostInterface.USE_ONLY_CLASSC_ADDR = true;
		} else
			HostInterface.USE_ONLY_CLASSC_ADDR = false;

		try {
			if (m_HttpServer == null)
				m_HttpServer = new UPnPHttpServer(m_HufJS);
			// If the server cannot start, it is scheduled as a timer task to run once 5 seconds
			// later.
			if (m_HttpServer.httpServerSocket == null
					&& !m_HttpServer.startHttpServer())
				m_Timer.schedule(m_HttpServer, 5000);
			// Both flags are set before the search, so responses it triggers are forwarded.
			m_status = true;

			m_enableSSDPNotify = true;

			// The first call searches and schedules the monitor; later calls run one round at once
			// on the pool, because a TimerTask can be scheduled only once.
			if (m_aliveMonitorTask == null) {
				sendSSDPDiscovery(MX);
				startAliveMonitor();
			} else {
				try{
					m_threadpool.execute(m_aliveMonitorTask);
				} catch (RejectedExecutionException e){
					Thread thread = new Thread(m_aliveMonitorTask);
					thread.setName("Alive Monitor Thread");
					thread.start();
				}
			}

		} catch (Exception e) {
			Logger.debug(TAG, "[startDiscovery] Exception = " + e.getMessage());
		}
	}

	protected void sendSSDPDiscovery(String MX){
		if (m_client != null){
			try {
				m_client.start(MX,this);
			} catch (SSDPException e) {
				Logger.debug(TAG, "[sendSSDPDiscovery] Exception = " + e.getMessage());
			}
		}
	}

	/**
	 * Flags are cleared first so late callbacks are dropped; cancelling the Timer discards the
	 * monitor and any server retry, and the next start creates a new Timer.
	 */
	public void stopDiscovery() throws IOException {
		m_status = false;
		m_enableSSDPNotify = false;
		if (m_client != null)
			m_client.stop();
		if (m_Timer != null) {
			m_Timer.cancel();
			m_Timer.purge();
			m_Timer = null;
		}
		if (m_HttpServer != null) {
			m_HttpServer.stopHttpServer();
			m_HttpServer = null;
		}
		
		// Clears the monitored devices too, so alive reports them again after a restart.
		stopAliveMonitor();
	}

	public void alive(final String jsonStr) {
		// An announcement from a monitored device is dropped; if the USN cannot be parsed, it is
		// reported as usual.
		if (m_status) {
			// Devices already under alive monitoring are not reported again
			if (!m_monitoredDeviceMap.isEmpty()) {
				int idxStart = jsonStr.indexOf(sUSNTagBegin);
				int idxEnd = jsonStr.indexOf(sUSNTagEnd, idxStart+nLengthUSNTag);
				if (idxStart > -1 && idxEnd > -1) {
					String usn = jsonStr.substring(idxStart+nLengthUSNTag, idxEnd);

					synchronized (m_monitoredDeviceMap) {
						if (m_monitoredDeviceMap.containsKey(usn)) {
							return;
						}
					}
				}
			}

			synchronized (deviceNotifyQueue) {
			if (m_enableSSDPNotify == true) {

				String[] params = {jsonStr};
				m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", params);
			} else
				deviceNotifyQueue.add(jsonStr);
			}
		}
	}

	public void depart(final String jsonStr) {
		Logger.debug(TAG, "[depart] m_status = " + m_status + ", m_enableSSDPNotify = " + m_enableSSDPNotify);
		if (m_status && m_enableSSDPNotify) {
			String[] params = {jsonStr};
			m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspRemove", params);
		}			
	}

	public void update(final String jsonStr) {
		Logger.debug(TAG, "[update] m_status = " + m_status + ", m_enableSSDPNotify = " + m_enableSSDPNotify);
		if (m_status && m_enableSSDPNotify) {
			String[] params = {jsonStr};
			m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", params);
		}			
	}

	/**
	 * Outside a response window every response is reported; inside one, a response from a device
	 * awaiting an answer only marks it alive, and other devices are reported as new.
	 */
	public void response(final String jsonStr) {
		if (m_status && m_enableSSDPNotify) {
			String[] params = {jsonStr};
			if (m_isMonitorResponse != true) {
				m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", params);
			} else {
				int idxStart = jsonStr.indexOf(sUSNTagBegin);
				int idxEnd = jsonStr.indexOf(sUSNTagEnd, idxStart+nLengthUSNTag);
				// Inside the window, a response whose USN cannot be parsed is neither reported nor
				// counted.
				if (idxStart > -1 && idxEnd > nLengthUSNTag) {
					String usn = jsonStr.substring(idxStart+nLengthUSNTag, idxEnd);
					if (m_unrespondDeviceMap.containsKey(usn)) {
						// device responded now, remove from unrespond device map
						m_unrespondDeviceMap.remove(usn);
					} else {
						// Device is not being monitored, report it
						m_HufJS.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", params);
					}
				}
			}
		}
	}

	/**
	 * An empty USN is ignored; adding a USN again replaces its location.
	 */
	public void addDeviceToAliveMonitor(String usn, String location) {
		if (usn.length() == 0)
			return;
		
		Logger.debug(TAG, "[addDeviceToAliveMonitor] usn:" + usn + " URL: " + location);
		
		synchronized (m_monitoredDeviceMap) {
			m_monitoredDeviceMap.put(usn, location);
		}
	}

	public void removeDeviceFromAliveMonitor(String usn) {
		if (usn.length() == 0)
			return;

		Logger.debug(TAG, "[removeDeviceFromAliveMonitor] usn:" + usn);
		
		synchronized (m_monitoredDeviceMap) {
			m_monitoredDeviceMap.remove(usn);
		}
	}

	/**
	 * Needs m_Timer, so it runs after startDiscovery creates it; the first round comes after 30 s,
	 * then one every 30 s.
	 */
	public void startAliveMonitor(){
		if (m_aliveMonitorTask == null)
			m_aliveMonitorTask = new AliveMonitorTask();
		m_Timer.schedule(m_aliveMonitorTask, m_AliveTimeout, m_AliveTimeout);
	}
	
	/**
	 * Cancelling stops future runs; a round already in progress finishes.
	 */
	public void stopAliveMonitor(){
		if (m_aliveMonitorTask != null) {
			m_aliveMonitorTask.cancel();
			m_aliveMonitorTask = null;
		}

		synchronized (m_monitoredDeviceMap) {
			if (!m_monitoredDeviceMap.isEmpty())
				m_monitoredDeviceMap.clear();
		}
	}

	class AliveMonitorTask extends TimerTask {
		/**
		 * Fixed when the task is created: MX "3" gives (3 + 2) * 1000 = 5000 ms.
		 */
		private int responseTime = (Integer.parseInt(m_MX)+2) * 1000;

		@Override
		public void run() {
			if (m_isMonitorProcessing == true) {
				sendSSDPDiscovery(m_MX);
				return;
			}

			// First round
			Thread.yield();
			// With nothing monitored, a round is just a fresh search.
			if (m_monitoredDeviceMap.isEmpty()) {
				sendSSDPDiscovery(m_MX);
				return;
			}
			
			m_isMonitorProcessing = true;
			synchronized (m_monitoredDeviceMap) {
				// The copy is taken under the lock, so response edits the copy and never the
				// monitored map.
				m_unrespondDeviceMap = (HashMap<String, String>) m_monitoredDeviceMap.clone();
			}
			m_isMonitorResponse = true;
			sendSSDPDiscovery(m_MX);

			try {
				// Gives devices MX seconds plus two to answer the search.
				Thread.sleep(responseTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_isMonitorResponse = false;


			// Second round
			StringBuilder jsonStr = new StringBuilder();
			//check device and return result
			Iterator<Map.Entry<String,String>> itDevice = m_unrespondDeviceMap.entrySet().iterator();
			while(itDevice.hasNext()) {
				jsonStr.setLength(0);
				Map.Entry<String,String> objDeviceMap = itDevice.next();
				// The probe's callback JSON is built from the key: USN uuid:x gives
				// {"usn":"uuid:x"}.
				jsonStr.append(sUSNJSONBegin).append(objDeviceMap.getKey()).append(sUSNJSONEnd);
				checkAliveByHttpRequest(objDeviceMap.getValue(),jsonStr.toString());
				Thread.yield();
			}
			m_isMonitorProcessing = false;
		}
	}
	
	/**
	 * Each call builds its own client with 5 s connect and read timeouts and sends the GET from a
	 * new minimum-priority thread; a non-200 status or a caught exception reports depart, and an
	 * invalid URL reports it at once, on the calling thread.
	 */
	public void checkAliveByHttpRequest(String url, String strCallback) {
		final String id = url;

		HttpParams httpParams = new BasicHttpParams();
		final DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		final HttpUriRequest request;
		try {
			request = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			depart(strCallback);
			return;
		}

		class HttpHeadRequest implements Runnable {
			String m_strCallback;
			HttpClient m_client;
			HttpUriRequest m_request;

			public HttpHeadRequest(String id, HttpClient client, HttpUriRequest request, String strCallback) {
				m_client = client;
				m_request = request;
				m_strCallback = strCallback;
			}

			@Override
			public void run() {
				try{
					HttpResponse httpResponse = m_client.execute(m_request);
					StatusLine statusline = httpResponse.getStatusLine();
					if (statusline.getStatusCode() != HttpStatus.SC_OK){
						depart(m_strCallback);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					depart(m_strCallback);
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
					depart(m_strCallback);
				} catch (ConnectException e) {
					e.printStackTrace();
					depart(m_strCallback);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					depart(m_strCallback);
				} catch (IOException e) {
					e.printStackTrace();
					depart(m_strCallback);

				} finally {
					// Release the connection.
					if (m_request != null) {
						m_request.abort();
						m_request = null;
					}
					m_client.getConnectionManager().shutdown();
					m_client = null;
					m_strCallback = null;
				}
			}
		}

		Thread thread = new Thread(new HttpHeadRequest(id, httpclient, request,	strCallback));
		thread.setName("checkAliveByHttpRequest Thread");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
