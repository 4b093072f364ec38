/*
 * Runs an Android media server made of an HTTP server, a DMSEngine with its AccessControl, and an
 * optional SSDP device, and reports start, stop and list results to the JS layer through
 * IHufJS.AddJSFunction as a tag plus a JSON or status string. startHTTPServer queues startHTTPTask
 * on a small thread pool; that task builds the engine, access control and HTTP server, and the
 * SSDP device when asked. startDMS either takes that path or adds an SSDP device to an HTTP server
 * that is already running. The two status strings gate every entry point. A Wi-Fi broadcast
 * receiver stops the servers when the link drops and sets restart flags that handleNetworkChange
 * acts on at the next Wi-Fi connect, and failed starts set the same flags. uninit stops both
 * servers and unregisters the receiver.
 */
package com.torletro.dms.kernel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torletro.dms.json.JSONException;
import com.torletro.dms.json.JSONObject;
import com.torletro.dms.spark.upnp.ssdp.SSDPDevice;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.dms.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UPnPMediaServer {
	private static final String TAG = "UPnPMediaServer";
	/**
	 * Status fields are compared both with equals and with != against these constants. Both tests
	 * agree because the fields are only ever assigned these constants.
	 */
	public class ServerStatus {
		public static final String STARTING = "Starting";
		public static final String STARTED = "Started";
		public static final String STOPPED = "Stopped";
	}
	
	/**
	 * DMS status is only changed through setDMSStatus, so an existing HTTP server always holds the
	 * same value.
	 */
	private String m_DMSStatus = ServerStatus.STOPPED;
	private String m_HTTPStatus = ServerStatus.STOPPED;
	private IHufJS m_HufJS = null;
	private UPnPHttpServer m_HttpServer = null;
	/**
	 * Static, so shared by every instance. startHTTPTask creates both together, and stopHTTPServer
	 * clears both so the next start rebuilds them.
	 */
	private static DMSEngine m_DMSEngine = null;
	private static AccessControl m_AccessManager = null;
	private SSDPDevice m_device = null;
	private Timer m_timer = null;
	private Activity mActivity = null;
	private String mServerName = null;
	private String mServerStartCallback = null;
	private BroadcastReceiver mWifiReceiver = null;
	/**
	 * Set when a restart is pending for the next Wi-Fi connect. mRestartDMS and mRestartHTTP
	 * record what to restart, and handleNetworkChange gives DMS precedence.
	 */
	private boolean mHandleNetworkChange = false;
	private boolean mRestartHTTP = false;
	private boolean mRestartDMS = false;

	private static final int m_corePoolSize = 5;
	private static final int m_maxPoolSize = 5;
	private static final long m_keepAliveTime = 2L;  //Unit: second
	/**
	 * Capacity is 5-2 = 3. With core and max both 5, five tasks run, three wait, and a ninth
	 * concurrent submission is rejected, which the callers turn into a failure callback.
	 */
	private static ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(m_maxPoolSize-2);
	/**
	 * Stays null until the first startHTTPServer. stopHTTPServer shuts it down and nulls it again.
	 */
	private static ThreadPoolExecutor m_threadPool = null;
	
	/**
	 * Timer task that reruns startHTTPServer with the same callback and SSDP flag; startHTTPTask
	 * schedules it when the server returns -1.
	 */
	private class retryHTTPTask extends TimerTask {
		String mCallbackJS = "";
		boolean mStartSSDPDevice = false;
		
		public retryHTTPTask(String callbackJS, boolean startSSDPDevice) {
			mCallbackJS = callbackJS;
			mStartSSDPDevice = startSSDPDevice;
		}
		public void run() {
			startHTTPServer(mCallbackJS, mStartSSDPDevice);
		}
	}

	/**
	 * Registers the Wi-Fi receiver at once, so hufJS.getActivity() must already return an
	 * activity.
	 */
	public UPnPMediaServer(IHufJS hufJS) {
		setDMSStatus(ServerStatus.STOPPED);
		m_HufJS = hufJS;	
		mActivity = m_HufJS.getActivity();
		// This default is also the fixed target of every stop callback in stopHTTPServer and
		// stopDMS.
		mServerStartCallback = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI"; // init to default callback
		initWifiStateObserver();
	}
	
	public void uninit() {
		stopDMS();
		stopHTTPServer();
		uninitWifiStateObserver();
	}
	
	private void setDMSStatus(String status) {
		m_DMSStatus = status;
		if ( m_HttpServer != null ) {
			m_HttpServer.setDMSStatus(m_DMSStatus);
		}
	}
	
	/**
	 * A supplicant DISCONNECTED state and a Wi-Fi connectivity broadcast that reports "not
	 * connected" run the same stop logic. The mHandleNetworkChange guard lets only the first such
	 * event stop the servers and record what to restart.
	 */
	private void initWifiStateObserver() {
		//Set up intent filter to observe
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mWifiReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					// The supplicant state is matched by its string form, and every other
					// supplicant state is ignored.
					if (intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).toString().equalsIgnoreCase("DISCONNECTED")) {
						// This runs only while HTTP is not stopped. If DMS was up, both are
						// stopped and a DMS restart is recorded, which brings HTTP back as part of
						// startDMS. Otherwise only HTTP is stopped and recorded.
						if (m_HTTPStatus != ServerStatus.STOPPED && mHandleNetworkChange == false) {
							mHandleNetworkChange = true;
							if (m_DMSStatus != ServerStatus.STOPPED) {
								stopDMS();
								stopHTTPServer();
								mRestartDMS = true;
							} else {
								stopHTTPServer();
								mRestartHTTP = true;
							}
						}
					} 
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// The flag is cleared before handleNetworkChange, so a repeated connect
					// broadcast cannot restart twice. Networks of other types match neither
					// branch.
					NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected()) {
						if (mHandleNetworkChange) {
							mHandleNetworkChange = false;
							handleNetworkChange();
						}
					} else if (ni.getType() == ConnectivityManager.TYPE_WIFI && !ni.isConnected()) {
						if (m_HTTPStatus != ServerStatus.STOPPED && mHandleNetworkChange == false) {
							mHandleNetworkChange = true;
							if (m_DMSStatus != ServerStatus.STOPPED) {
								stopDMS();
								stopHTTPServer();
								mRestartDMS = true;
							} else {
								stopHTTPServer();
								mRestartHTTP = true;
							}
						}
					}
				}
			}
		};
		// Registered on the application context; uninitWifiStateObserver must unregister from that
		// same context.
		mActivity.getApplicationContext().registerReceiver(mWifiReceiver, filter);
	}
	
	private void uninitWifiStateObserver() {
		if ( mActivity != null && mWifiReceiver != null ){
			mActivity.getApplicationContext().unregisterReceiver(mWifiReceiver);
			mWifiReceiver = null;
		}
	}
	
	/**
	 * Example: Wi-Fi drops while DMS runs, so mRestartDMS is set and both servers stop. On
	 * reconnect, startDMS(null, null) reuses mServerName and, with HTTP stopped, starts HTTP with
	 * SSDP on. If a status is no longer STOPPED by then, a restart replaces the start.
	 */
	private void handleNetworkChange() {
		Logger.debug(TAG, "[UPnPMediaServer] handleNetworkChange!");
		// Both flags are cleared before the start. startHTTPTask sets them again on failure, so
		// the next Wi-Fi connect retries.
		boolean bRestartDMS = mRestartDMS;
		boolean bRestartHTTP = mRestartHTTP;
		mRestartDMS = false;
		mRestartHTTP = false;
		if (bRestartDMS) {
			if (m_DMSStatus != ServerStatus.STOPPED) {
				restartDMS(null);
			} else {
				startDMS(null, null);
			}
		} else if (bRestartHTTP) {
			if (m_HTTPStatus != ServerStatus.STOPPED) {
				restartHTTP();
			} else {
				// A null callback falls back to mServerStartCallback inside startHTTPServer.
				startHTTPServer(null, false);
			}
		}
	}
	
	public String getDMSStatus() {
		return m_DMSStatus;
	}
	
	public String getHTTPServerStatus() {
		return m_HTTPStatus;
	}
	
	public void setShareVideo(Boolean bShareVideo) {
		if ( m_DMSEngine != null) {
			m_DMSEngine.setShareVideo(bShareVideo);
		}
	}
	
	public void setShareAudio(Boolean bShareAudio) {
		if ( m_DMSEngine != null) {
			m_DMSEngine.setShareAudio(bShareAudio);
		}
	}
	
	public void setShareImage(Boolean bShareImage) {
		if ( m_DMSEngine != null) {
			m_DMSEngine.setShareImage(bShareImage);
		}
	}
	
	/**
	 * Without an engine these getters return FALSE whatever default is passed; the default only
	 * reaches the engine.
	 */
	public Boolean getShareVideo(Boolean bDefaultShareVideo) {
		return (m_DMSEngine != null) ? m_DMSEngine.getShareVideo(bDefaultShareVideo) : Boolean.FALSE;
	}
	
	public Boolean getShareAudio(Boolean bDefaultShareAudio) {
		return (m_DMSEngine != null) ? m_DMSEngine.getShareAudio(bDefaultShareAudio) : Boolean.FALSE;
	}
	
	public Boolean getShareImage(Boolean bDefaultShareImage) {
		return (m_DMSEngine != null) ? m_DMSEngine.getShareImage(bDefaultShareImage) : Boolean.FALSE;
	}
	
	public void allowRequest(Boolean bAllow) {
		if ( m_DMSEngine != null ) {
			m_DMSEngine.allowRequest(bAllow);
		}
	}
	
	/**
	 * The name is stored only when an engine exists. Otherwise the call changes nothing.
	 */
	public void modifyServerName(String serverName) {
		if ( m_DMSEngine != null ) {
			m_DMSEngine.modifyServerName(serverName);
			mServerName = serverName;
		}
	}
	
	/**
	 * If DMS was started, it is stopped and HTTP is restarted with SSDP on, so the DMS returns as
	 * part of the new start. Both cases reuse the stored callback.
	 */
	public void restartHTTP() {
		stopHTTPServer();
		if ( m_DMSStatus.equals(ServerStatus.STARTED))
		{
			stopDMS();
			startHTTPServer(mServerStartCallback, Boolean.TRUE);
		} else {
			startHTTPServer(mServerStartCallback, Boolean.FALSE);
		}
	}
	
	/**
	 * If HTTP has already started, this only reports success with the current Location. Otherwise
	 * it sets address filtering from the hotspot state, makes the pool if needed and queues
	 * startHTTPTask, whose outcome arrives later through the callback. The server name is taken
	 * from mServerName at submit time.
	 */
	public void startHTTPServer(String callbackJS, Boolean startSSDPDevice) {
		String serverName = mServerName;
		String strCallbackJS = callbackJS;
		
		if (strCallbackJS == null || strCallbackJS.length() == 0) {
			strCallbackJS = mServerStartCallback;
		}
		JSONObject jsonObj = new JSONObject();
		if ( m_HTTPStatus.equals(ServerStatus.STARTED) ) {
			try {
				jsonObj.put("Status", "Success");
				jsonObj.put("Location", "http://"+m_HttpServer.getHostAddress()+":"+m_HttpServer.getBindPort());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String[] params = {"HTTP Server Start", jsonObj.toString()};
			m_HufJS.AddJSFunction(strCallbackJS, params);
			return;
		} else {
			if (isWifiApEnabled()) {
				// Static flag that HostInterface reads when it lists host addresses; it is set
				// before every queued start.
				HostInterface.USE_ONLY_CLASSC_ADDR = true;
			} else {
				HostInterface.USE_ONLY_CLASSC_ADDR = false;
			}
			
			// Rebuilt here after stopHTTPServer has shut down and nulled the pool.
			if ( m_threadPool == null || m_threadPool.isShutdown() ) {
				m_threadPool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);
			}
			
			try {
				m_threadPool.execute(new startHTTPTask(serverName, strCallbackJS, startSSDPDevice));
				// The callback becomes the new default only when the pool accepted the task.
				if (strCallbackJS != null && strCallbackJS.length() != 0) {
					mServerStartCallback = strCallbackJS;
				}
			} catch (RejectedExecutionException e) {
				Logger.debug(TAG, "[startHTTPTask] startHTTPServer Exception");
				// The rejection is reported under the same tag the task would have used: "DMS
				// Start" when SSDP was requested.
				if (startSSDPDevice) {
					String[] params = {"DMS Start", "Fail"};
					m_HufJS.AddJSFunction(strCallbackJS, params);
				} else {
					String[] params = {"HTTP Server Start", "Fail"};
					m_HufJS.AddJSFunction(strCallbackJS, params);
				}
			}
		}
	}
	
	/**
	 * Runs on a pool thread. Outcomes: no host address, a missing or already open server, or
	 * startHttpServer returning 0 all fail; -1 schedules a retry after 5000 ms; any other value
	 * succeeds. Every failure path sets mRestartHTTP and mHandleNetworkChange so the next Wi-Fi
	 * connect tries again.
	 */
	private class startHTTPTask implements Runnable {
		private static final String TAG = "startHTTPTask";
		private static final int restratInterval = 5000; // 5 sec
		private String m_callbackJS;
		private String m_serverName = "";
		private boolean m_startSSDPDevice = false;

		public startHTTPTask(String serverName, String callbackJS, boolean startSSDPDevice) {
			m_callbackJS = callbackJS;
			m_serverName = serverName;
			m_startSSDPDevice = startSSDPDevice;
		}
		public void run() {
			JSONObject jsonObj = new JSONObject();
			
			if (HostInterface.getNHostAddresses() == 0) {
				try {
					jsonObj.put("Status", "Fail");
					jsonObj.put("Reason", "No available network interface");
				} catch (JSONException e) {
				}
				if (m_startSSDPDevice) {
					String[] params = {"DMS Start", jsonObj.toString()};
					m_HufJS.AddJSFunction(m_callbackJS, params);
					setDMSStatus(ServerStatus.STOPPED);
				} else {
					String[] params = {"HTTP Server Start", jsonObj.toString()};
					m_HufJS.AddJSFunction(m_callbackJS, params);
				}
				m_HTTPStatus = ServerStatus.STOPPED;
				mRestartHTTP = true;
				mHandleNetworkChange = true;
				return;
			} else {
				m_HTTPStatus = ServerStatus.STARTING;
				
				// The engine, access control and HTTP server are built only when no engine exists.
				// If an engine is left from an earlier run, its HTTP server is reused and this
				// branch creates no SSDP device.
				if ( m_DMSEngine == null) {
					m_AccessManager = new AccessControl( m_HufJS );
					m_DMSEngine = new DMSEngine( m_serverName, m_HufJS, m_AccessManager);
					
					if (m_startSSDPDevice) {
						setDMSStatus(ServerStatus.STARTING);
						String uuid = m_DMSEngine.getUUID();
						Logger.debug(TAG, "[startDMS] uuid == " + uuid);
						m_device = new SSDPDevice("DMS", uuid);
					}
					
					m_HttpServer = new UPnPHttpServer(m_DMSEngine);
				}
				
				if ( m_HttpServer == null || m_HttpServer.isOpend() == true ) {
					try {
						jsonObj.put("Status", "Fail");
						jsonObj.put("Reason", "Cannot start HTTP Server");
					} catch (JSONException e) {
					}
					// An open server is one that is already running, so HTTP counts as started and
					// the DMS status is left alone. Without a server both are stopped.
					if ( m_HttpServer != null ) {
						m_HTTPStatus = ServerStatus.STARTED;
					} else {
						if (m_startSSDPDevice) {
							setDMSStatus(ServerStatus.STOPPED);
						}
						m_HTTPStatus = ServerStatus.STOPPED;
					}
					mRestartHTTP = true;
					mHandleNetworkChange = true;
				} else {
					int resultStartHttpServer = m_HttpServer.startHttpServer(); // 0: no available network interface; -1: not started, retry later
					if (resultStartHttpServer == 0) {
						try {
							jsonObj.put("Status", "Fail");
							jsonObj.put("Reason", "No available network interface");
						} catch (JSONException e) {
						}
						if (m_startSSDPDevice) {
							String[] params = {"DMS Start", jsonObj.toString()};
							m_HufJS.AddJSFunction(m_callbackJS, params);
							setDMSStatus(ServerStatus.STOPPED);
						} else {
							String[] params = {"HTTP Server Start", jsonObj.toString()};
							m_HufJS.AddJSFunction(m_callbackJS, params);
						}
						m_HTTPStatus = ServerStatus.STOPPED;
						mRestartHTTP = true;
						mHandleNetworkChange = true;
						return;
					} else if (resultStartHttpServer == -1){
						// Any earlier timer is cancelled, so at most one retry is pending. A new
						// Timer is needed because a cancelled java.util.Timer cannot schedule
						// again.
						retryHTTPTask restartHTTP = new retryHTTPTask(m_callbackJS,  m_startSSDPDevice);
						Logger.debug(TAG, "[startHTTP] HTTP Server not started.");
						if ( m_timer != null ) {
							m_timer.cancel();
						}
						m_timer = new Timer("UPnPMediaServer Timer");
						m_timer.schedule(restartHTTP, restratInterval);
						if (m_startSSDPDevice) {
							setDMSStatus(ServerStatus.STOPPED);
						}
						m_HTTPStatus =  ServerStatus.STOPPED;
						mRestartHTTP = true;
						mHandleNetworkChange = true;
						return;
					} else {
						if ( m_DMSEngine != null) {
							m_DMSEngine.setRootURL(m_HttpServer.getHostAddress(), m_HttpServer.getBindPort());
						}
						
						if (m_device != null) {
							m_device.start();
							m_device.setHTTPPort(m_HttpServer.getBindPort());
						}
						
						if (m_startSSDPDevice) {
							setDMSStatus(ServerStatus.STARTED);
						}
						m_HTTPStatus = ServerStatus.STARTED;
						
						try {
							jsonObj.put("Status", "Success");
							jsonObj.put("Name", m_serverName);
							jsonObj.put("Location", "http://"+m_HttpServer.getHostAddress()+":"+m_HttpServer.getBindPort());
						} catch (JSONException e) {
						}
					}
				}
				// Reached only from the open or missing server failure and from success; the early
				// returns send their own callbacks.
				if (m_startSSDPDevice) {
					String[] params = {"DMS Start", jsonObj.toString()};
					m_HufJS.AddJSFunction(m_callbackJS, params);
				} else {
					String[] params = {"HTTP Server Start", jsonObj.toString()};
					m_HufJS.AddJSFunction(m_callbackJS, params);
				}
			}
		}
	}
	
	/**
	 * Always reports to the default UI callback. It reports "Stopped" if already stopped, but
	 * still cancels the timer, because the -1 path leaves status STOPPED with a retry pending. A
	 * full stop interrupts pool tasks, closes the server, resets the engine and clears the
	 * statics. The SSDP device is left to stopDMS.
	 */
	public void stopHTTPServer(){
		if ( m_HTTPStatus.equals(ServerStatus.STOPPED) ) {
			if ( m_timer != null ) {
				m_timer.cancel();
				m_timer.purge();
				m_timer = null;
			}
			String[] params = {"HTTP Server Stop", "Stopped"};
			m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", params);
		} else {
			if (m_threadPool != null) {
				m_threadPool.shutdownNow();
				m_threadPool = null;
			} 
			
			if (m_HttpServer != null) {
				try {
					m_HttpServer.stopHttpServer();
				} catch (IOException e) {
					Logger.debug(TAG, "[stopHTTPServer] stopHTTPServer exception! " + e.getMessage());
					e.printStackTrace();
				}
			}
			
			if (m_DMSEngine != null) {
				m_DMSEngine.reset();
				m_DMSEngine = null;
			}
			
			if (m_AccessManager != null) {
				m_AccessManager = null;
			}
			
			m_HTTPStatus = ServerStatus.STOPPED;
			
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("Status", "Success");
			} catch (JSONException e) {
			}
			
			if ( m_timer != null ) {
				m_timer.cancel();
				m_timer.purge();
				m_timer = null;
			}
			
			String[] params = {"HTTP Server Stop", jsonObj.toString()};
			m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", params);
		}
	}
	
	/**
	 * A null or empty name keeps mServerName, and the stored callback receives the result.
	 */
	public void restartDMS(String serverName) {
		stopDMS();
		
		startDMS(serverName, mServerStartCallback);
	}
	
	/**
	 * isWifiApEnabled is looked up on WifiManager by reflection. If the lookup or the call throws
	 * one of the caught exceptions, the result stays false.
	 */
	private boolean isWifiApEnabled() {
		boolean result = false;
		Method method = null;
		WifiManager wifiManager = (WifiManager) m_HufJS.getActivity().getSystemService(Context.WIFI_SERVICE);
		
		try {
			method = wifiManager.getClass().getMethod("isWifiApEnabled");
			if (method != null) {
				Object tmp = method.invoke(wifiManager);
				result = (Boolean) tmp;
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
		
		return result;
	}
	
	/**
	 * When DMS has already started, this only reports the current name and Location. A non-empty
	 * name replaces mServerName, and a null or empty one reuses it.
	 */
	public void startDMS(String serverName, String callbackJS) {
		JSONObject jsonObj = new JSONObject();
		if ( m_DMSStatus.equals(ServerStatus.STARTED) ) {
			try {
				jsonObj.put("Status", "Success");
				jsonObj.put("Name", mServerName);
				jsonObj.put("Location", "http://"+m_HttpServer.getHostAddress()+":"+m_HttpServer.getBindPort());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String[] params = {"DMS Start", jsonObj.toString()};
			m_HufJS.AddJSFunction(callbackJS, params);
			return;
		} else {
			if (serverName == null || serverName.length() == 0) {
				serverName = mServerName;
			} else {
				mServerName = serverName;
			}
			// With HTTP stopped, start it with SSDP so the engine and device are created there.
			// While HTTP is still starting the request fails. Once it has started, the running
			// engine is renamed and only a new SSDP device is started.
			if ( m_HTTPStatus.equals(ServerStatus.STOPPED) ){
				startHTTPServer(callbackJS, Boolean.TRUE);
			} else if ( m_HTTPStatus.equals(ServerStatus.STARTING) ) {
				String[] params = {"DMS Start", "Fail"};
				m_HufJS.AddJSFunction(callbackJS, params);
			} else {
				// The callback is stored before the engine is renamed and a new SSDP device is
				// created and started on the running server's bound port.
				setDMSStatus(ServerStatus.STARTING);
				if (callbackJS != null && callbackJS.length() != 0) {
					mServerStartCallback = callbackJS;
				}
				
				m_DMSEngine.modifyServerName(serverName);
				
				String uuid = m_DMSEngine.getUUID();
				m_device = new SSDPDevice("DMS", uuid);
				
				if (m_device != null) {
					m_device.start();
					m_device.setHTTPPort(m_HttpServer.getBindPort());
				}
				
				setDMSStatus(ServerStatus.STARTED);
				
				try {
					jsonObj.put("Status", "Success");
					jsonObj.put("Name", mServerName);
					jsonObj.put("Location", "http://"+m_HttpServer.getHostAddress()+":"+m_HttpServer.getBindPort());
				} catch (JSONException e) {
				}
				String[] params = {"DMS Start", jsonObj.toString()};
				m_HufJS.AddJSFunction(callbackJS, params);
			}
		}
	}
	
	/**
	 * Only the SSDP device is stopped. The HTTP server and engine keep running, so a later
	 * startDMS takes the branch that re-advertises them.
	 */
	public void stopDMS() {
		if ( m_DMSStatus.equals(ServerStatus.STOPPED) ) {
			String[] params = {"DMS Stop", "Stopped"};
			m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", params);
		} else {
			if ( m_device != null ) {
				m_device.stop();
				m_device = null;
			}
			setDMSStatus(ServerStatus.STOPPED);
			
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("Status", "Success");
			} catch (JSONException e) {
			}
			
			String[] params = {"DMS Stop", jsonObj.toString()};
			m_HufJS.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", params);
		}
	}
	
	public void setAutoAllow(Boolean bEnable ){
		if ( m_AccessManager != null ) {
			m_AccessManager.setAutoAllow(bEnable);
		}
	}
	
	/**
	 * Reports FALSE while no access manager exists, that is before the first HTTP start or after a
	 * stop.
	 */
	public Boolean isAutoAllowAccess() {
		return (m_AccessManager == null) ? Boolean.FALSE : Boolean.valueOf(m_AccessManager.isAutoAllowAccess());
	}
	
	public void allowDevice(String mac) {
		if ( m_AccessManager != null ) {
			m_AccessManager.allowDevice(mac);
		}
	}
	
	public void blockDevice(String mac) {
		if ( m_AccessManager != null ) {
			m_AccessManager.blockDevice(mac);
		}
	}
	
	public void blockAll() {
		if ( m_AccessManager != null ) {
			m_AccessManager.blockAll();
		}
	}
	
	/**
	 * Builds one entry per allowed MAC, each with "mac" and "isAllow" set to "true", collected
	 * under AccessList. A null or empty list yields an empty object, and a missing manager yields
	 * an empty string.
	 */
	private class getAccessControlListTask implements Runnable {
		String m_callbackJS;
		
		public getAccessControlListTask(String callbackJS) {
			m_callbackJS = callbackJS;
		}
		public void run() {
			if (m_AccessManager == null) {
				Logger.debug(TAG, "[getAccessControlList] m_AccessManager is NULL!");
				String[] params = {"getAccessControlList", ""};
				m_HufJS.AddJSFunction(m_callbackJS, params);
			} else {
				JSONObject jsonObj = new JSONObject();
				try{
					String[] list = m_AccessManager.getAllowAccessList();
					if ( list != null ) {
						for (int i = 0 ; i < list.length; i++) {
							HashMap<String, String> deviceJSON = new HashMap<String, String>(2);
							deviceJSON.put("mac", list[i]);
							deviceJSON.put("isAllow", "true");
							jsonObj.append("AccessList", deviceJSON);
						}
					}
				} catch (JSONException e) {
					Logger.debug(TAG, "[getAccessControlList] " + e.getMessage());
				}
				String[] params = {"getAccessControlList", jsonObj.toString()};
				m_HufJS.AddJSFunction(m_callbackJS, params);
			}
		}
	}
	
	/**
	 * Works only while the pool exists, from an HTTP start until the next stop. Otherwise, or on
	 * rejection, the callback gets an empty string at once. The list itself is read on a pool
	 * thread.
	 */
	public void getAccessControlList(String callbackJS) {
		if (m_threadPool == null) {
			Logger.debug(TAG, "[getAccessControlList] m_threadPool is NULL!");
			String[] params = {"getAccessControlList", ""};
			m_HufJS.AddJSFunction(callbackJS, params);
			return;
		}
		try {
			m_threadPool.execute(new getAccessControlListTask(callbackJS));
		} catch (RejectedExecutionException e) {
			Logger.debug(TAG, "[getAccessControlList] getAccessControlList Exception");
			String[] params = {"getAccessControlList", ""};
			m_HufJS.AddJSFunction(callbackJS, params);
		}
	}
	
	/**
	 * The URI is returned as a quoted JSON string literal. Without an engine the result is an
	 * empty, unquoted string.
	 */
	public String getLocalPlayToUri(final String mediaType, final String id) {
		return (m_DMSEngine != null) ? JSONObject.quote(m_DMSEngine.getLocalPlayToUri(mediaType, id)) : "";
	}
	
	public String getLocalAlbumArtUri(final String mediaType, final String id) {
		return (m_DMSEngine != null) ? JSONObject.quote(m_DMSEngine.getLocalAlbumArtUri(mediaType, id)) : "";
	}
}
