/*
 * Runs a UPnP media renderer driven from a JavaScript host. startDMR hands a start task to a small
 * static thread pool. Under a shared lock, that task builds the engine, the SSDP device and the
 * HTTP server, starts the server, and reports the outcome as a JSON string to a named JS callback.
 * A failed bind schedules a Timer retry that calls startDMR again after 5 seconds. A broadcast
 * receiver stops the renderer when Wi-Fi drops and brings it back when Wi-Fi reconnects, and the
 * playback setters and getters forward to the engine only while one exists.
 */
package com.torletro.dmr.kernel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.torletro.dmr.json.JSONException;
import com.torletro.dmr.json.JSONObject;
import com.torletro.dmr.spark.upnp.ssdp.SSDPDevice;
import com.torletro.dmr.spark.utilities.HostInterface;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UPnPMediaRenderer {
    private static final String TAG = "UPnPMediaRenderer";

    /**
     * Static, so it is shared by every instance of this class; whether it is null decides whether
     * each setter and getter below reaches an engine.
     */
    private static DMREngine           m_DMREngine = null;

    /**
     * Compared with == and != against the ServerState constants, so only those constants may be
     * assigned here.
     */
    private String				m_status			= ServerState.STOPPED;
    private IHufJS m_HufJS = null;
    private UPnPHttpServer 		m_HttpServer		= null;
	private SSDPDevice			m_device			= null;
	private Timer				m_timer				= null;
	private Activity 			mActivity			= null;
	private String 				mDMRName			= null;
	private String 				mServerStartCallback = null;
	private BroadcastReceiver 	mWifiReceiver		= null;
    /**
     * Set when a Wi-Fi loss stops the renderer and cleared on the next Wi-Fi connected broadcast.
     * It keeps the second of two disconnect broadcasts from stopping again, and marks that
     * reconnecting should restore the renderer.
     */
    private boolean				mHandleNetworkChange = false;


	private static final int	m_corePoolSize		= 5;
	private static final int	m_maxPoolSize		= 5;
	private static final long	m_keepAliveTime		= 2;
	/**
	 * With 5 fixed threads and room for 3 queued tasks, at most 8 start tasks can be pending at
	 * once; a ninth is rejected, and startDMR reports that as a failure.
	 */
	private static ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable> (3);
	/**
	 * Static and recreated by startDMR whenever it is null or shut down, for example after uninit.
	 */
	private static ThreadPoolExecutor m_threadPool = null;
	/**
	 * Serialises the start task body and the teardown in stopDMR, so a stop cannot interleave with
	 * building or starting the server.
	 */
	private static final Object m_dmrLock = new Object();

    private class ServerState {
        public static final String STARTING = "Starting";
        public static final String STARTED = "Started";
        public static final String STOPPED = "Stopped";
    }
    /**
     * The receiver is registered here, so a Wi-Fi event can reach stopDMR before startDMR has ever
     * run; the fixed UI callback name is used until startDMR stores another.
     */
    public UPnPMediaRenderer(IHufJS context) {
		m_status = ServerState.STOPPED;
        m_HufJS = context;
        mActivity = m_HufJS.getActivity();
        mServerStartCallback = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
        initWifiStateObserver();
	}
	
	/**
	 * shutdownNow interrupts running start tasks and drops queued ones, and cancelling the timer
	 * drops any pending retry; stopDMR is the call that releases the server, engine and device.
	 */
	public void uninit() {
        uninitWifiStateObserver();

		if (m_threadPool  != null) {
			m_threadPool.shutdownNow();
			m_threadPool = null;
		}
		
		if (m_timer != null) {
			m_timer.cancel();
			m_timer.purge();
			m_timer = null;
		}
	}

    private void initWifiStateObserver() {
        final IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A supplicant DISCONNECTED state stops the renderer only if it is not already
                // stopped and the loss has not been handled.
                if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    /*check connection state*/
                    SupplicantState curState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // The SupplicantState is matched by its name, ignoring case.
                    if (curState.toString().equalsIgnoreCase("DISCONNECTED")) {
                        if (m_status != ServerState.STOPPED && !mHandleNetworkChange) {
                            mHandleNetworkChange = true;
                            stopDMR();
                        }
                    }
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Only Wi-Fi network info is acted on; other network types fall through both
                    // branches.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                            networkInfo.isConnected()) {
                        if (mHandleNetworkChange) {
                            mHandleNetworkChange = false;
                            handleNetworkChange();
                        }
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                            !networkInfo.isConnected()) {
                        // A Wi-Fi connectivity loss is handled like a supplicant disconnect, and
                        // the shared flag lets only the first of the two broadcasts call stopDMR.
                        if (m_status != ServerState.STOPPED && !mHandleNetworkChange) {
                            mHandleNetworkChange = true;
                            stopDMR();
                        }
                    }
                }
            }
        };
        /*register state change observer*/
        mActivity.getApplicationContext().registerReceiver(mWifiReceiver, wifiIntentFilter);
    }

    private void uninitWifiStateObserver() {
        if (mActivity != null && mWifiReceiver != null) {
            // Unregistered from the application context because that is the context it was
            // registered on.
            mActivity.getApplicationContext().unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
    }

    /**
     * After a Wi-Fi-loss stop the status is STOPPED, so the usual path is startDMR with a null
     * callback; startDMR then stores that null as mServerStartCallback for later restarts.
     */
    private void handleNetworkChange() {
        if (m_status != ServerState.STOPPED) {
            restartDMR(mDMRName);
        } else {
            startDMR(mDMRName, null);
        }
    }

    /**
     * Looks up isWifiApEnabled on WifiManager by reflection; any caught reflection failure leaves
     * the result false.
     */
    private boolean isWifiApEnabled() {
        boolean isEnabled = false;

        WifiManager wifiMgr = (WifiManager) m_HufJS.getActivity().getSystemService(Context.WIFI_SERVICE);
        try {
            Method isWifiApEnabledMethod = wifiMgr.getClass().getMethod("isWifiApEnabled");
            if (null != isWifiApEnabledMethod) {
                isEnabled = (Boolean)isWifiApEnabledMethod.invoke(wifiMgr);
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

        return isEnabled;
    }
	
	/**
	 * Returns as soon as the task is queued, and the start result arrives later through
	 * callbackJS. The name and callback are remembered only when the pool accepts the task.
	 */
	public void startDMR(String DMRName, String callbackJS) {
        if (isWifiApEnabled()) {
            // A static HostInterface flag; it limits address selection to class C addresses while
            // this device runs a Wi-Fi hotspot.
            HostInterface.USE_ONLY_CLASSC_ADDR = true;
        } else {
            HostInterface.USE_ONLY_CLASSC_ADDR = false;
        }

		// Set before submitting, so getDMRState reports Starting while the task is queued or
		// retrying.
		m_status = ServerState.STARTING;
		
		if (m_threadPool == null || m_threadPool.isShutdown())
			m_threadPool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);
		
		// Created lazily; only the start task uses it, to schedule retries.
		if (m_timer == null)
			m_timer = new Timer("UPnPRenderer Timer");
		
		try {
			m_threadPool.execute(new startDMRTask(DMRName, callbackJS));

            mDMRName = DMRName;
            mServerStartCallback = callbackJS;
		} catch (RejectedExecutionException e) {
            Logger.debug(TAG, "[startDMR] startDMR Exception");
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("Status", "Fail");
				jsonObj.put("Reason", "startDMR Exception");
				// On rejection the status goes back to Stopped and the failure goes to the
				// caller's callback rather than the stored one.
				m_status = ServerState.STOPPED;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

            String[] params = new String[]{"DMR Start", jsonObj.toString()};
			m_HufJS.AddJSFunction(callbackJS, params);
		}
	}
	
	/**
	 * Each component is nulled after it is stopped, so the next start task sees no engine and
	 * builds a new engine, device and server.
	 */
	public void stopDMR() {
		synchronized (m_dmrLock) {
		if (m_HttpServer != null) {
			try {
				m_HttpServer.stopHttpServer();
				m_HttpServer = null;
			} catch (IOException e) {
                Logger.debug(TAG, "[stopDMR] stopDMR exception! "+e.getMessage());
				e.printStackTrace();
			}
		}

        if(m_DMREngine != null){
            m_DMREngine.reset();
            m_DMREngine = null;
        }
		
		if (m_device != null) {
			m_device.stop();
			m_device = null;
		}

        m_status = ServerState.STOPPED;

		}

        // This Success report is sent after the locked block whatever happened inside it, and
        // always to the fixed UI callback.
        Logger.debug(TAG, "[stopDMR] Success");

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("Status", "Success");
        } catch (JSONException e1) {
        }

        String[] params = new String[]{"DMR Stop", jsonObj.toString()};
        m_HufJS.AddJSFunction("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", params);
	}

    public void allowRequest(Boolean bAllow){
        if(m_DMREngine != null)
            m_DMREngine.allowRequest(bAllow);
    }

	/**
	 * The name is recorded only when an engine exists, so a rename while stopped is not kept for
	 * the next start.
	 */
	public void modifyDMRName(String DMRName){
		if(m_DMREngine != null){
			m_DMREngine.modifyDMRName(DMRName);
            mDMRName = DMRName;
		}
	}

	/**
	 * stopDMR runs synchronously and startDMR only queues, so the renderer is Stopped and then
	 * Starting when this returns; the last start callback is reused.
	 */
	public void restartDMR(String DMRName) {
		stopDMR();
		startDMR(DMRName, mServerStartCallback);
	}

	public String getDMRState() {
		return m_status;
	}

	public void setPlayState(String state) {
		if (null != m_DMREngine) {
			m_DMREngine.SetPlayState(state);
		}
	}

	public void setPlayStatus(String status) {
		if (null != m_DMREngine) {
			m_DMREngine.SetPlayStatus(status);
		}
	}

	public void setPlayStatusDetail(String status) {
		if (null!= m_DMREngine) {
			m_DMREngine.SetPlayStatusDetail(status);
		}
	}

	public void setPlayMode(String mode) {
		if (null != m_DMREngine)
			m_DMREngine.SetPlayMode(mode);
	}

	public void setPlaySpeed(Integer speed) {
		if (null != m_DMREngine)
			m_DMREngine.SetPlaySpeed(speed);
	}

	public void setDuration(Integer duration) {
		if (null != m_DMREngine)
			m_DMREngine.SetDuration(duration);
	}

	public void setPosition(Integer position) {
		if (null != m_DMREngine)
			m_DMREngine.SetPosition(position);
	}

	public void setVolume(Integer volume) {
		if (null != m_DMREngine)
			m_DMREngine.SetVolume(volume);
	}

	public void setMute(Boolean bMute) {
		if (null != m_DMREngine)
			m_DMREngine.SetMute(bMute);
	}

	/**
	 * The value is returned directly, and each of these getters returns null while no engine
	 * exists.
	 */
	public String getPlayState(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetPlayState(): null;
    }

    public String getPlayStatus(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetPlayStatus(): null;
    }

    public String getPlayStatusDetail(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetPlayStatusDetail(): null;
    }

    public String getPlayMode(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetPlayMode(): null;
    }

    public Integer getPlaySpeed(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetPlaySpeed(): null;
    }

    public Integer getDuration(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetDuration(): null;
    }

    public Integer getPosition(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetPosition(): null;
    }

    public Integer getVolume(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetVolume(): null;
    }

    public Boolean getMute(String callbackJS) {
        return (null != m_DMREngine)? m_DMREngine.GetMute(): null;
    }

	/**
	 * Does the whole start under m_dmrLock, so it runs after any stopDMR that holds the lock has
	 * finished.
	 */
	private class startDMRTask implements Runnable {
		private String m_serverName = null;
		private String m_callbackJS = null;
		
		public startDMRTask(String serverName, String callbackJS) {
			m_serverName = serverName;
			m_callbackJS = callbackJS;
		}

		@Override
		public void run() {
			synchronized (m_dmrLock) {
			/*check getNHostAddresses*/
			JSONObject jsonObj = new JSONObject();

			// With no host address nothing is built, and the task reports Fail and sets Stopped.
			if (HostInterface.getNHostAddresses() == 0) {
				try {
					jsonObj.put("Status", "Fail");
					jsonObj.put("Reason", "No available network interface");
				} catch (JSONException e) {
				}

				String[] params = new String[]{"DMR Start", jsonObj.toString()};
				m_HufJS.AddJSFunction(m_callbackJS, params);
				m_status = ServerState.STOPPED;
				return;
			}

			// The engine, device and server are created together, and the device is given the
			// engine's UUID. An engine kept from an earlier attempt, as after a retry, is reused
			// with its existing server.
			if (null == m_DMREngine) {
                Logger.debug(TAG, "[startDMR] m_DMREngine == null.");

                m_DMREngine = new DMREngine(m_serverName, m_HufJS);
                String uuid = m_DMREngine.getUUID();
                Logger.debug(TAG, "[startDMR] uuid == "+uuid);
				m_device = new SSDPDevice("DMR", uuid);
                m_HttpServer = new UPnPHttpServer(m_HufJS, m_DMREngine);
			}

			// Reached only when an engine exists without a server.
			if (null == m_HttpServer) {
                m_status = ServerState.STOPPED;
                Logger.debug(TAG, "[startDMR] m_HttpServer == null");

				try {
					jsonObj.put("Status", "Fail");
					jsonObj.put("Reason", "m_HttpServer == null");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

                String[] params = new String[]{"DMR Start", jsonObj.toString()};
				m_HufJS.AddJSFunction(m_callbackJS, params);
				return;
			} 

			// An already open server skips binding and goes straight to Started, so a repeated
			// startDMR while running just reports Success again.
			if (!m_HttpServer.isOpened()) {
				// 0: no usable address
				int startResult = m_HttpServer.startHttpServer();
				if (startResult == 0) {
					try {
						jsonObj.put("Status", "Fail");
						jsonObj.put("Reason", "No available network interface");
					} catch (JSONException e) {
					}

                    String[] params = new String[]{"DMR Start", jsonObj.toString()};
					m_HufJS.AddJSFunction(m_callbackJS, params);
					m_status = ServerState.STOPPED;
					return;
				}

				// -1: server could not be started, retry later
				if (startResult == -1) {
					// The engine and server are kept, so when the timer fires 5000 ms later,
					// startDMR queues a new task that goes straight back to startHttpServer. This
					// repeats every 5 seconds while the result stays -1, with the status left at
					// Starting.
					retryDMRTask restartDMR = new retryDMRTask(m_serverName, m_callbackJS);
                    Logger.debug(TAG, "[startDMR] HTTP Server not started.");
					m_timer.schedule(restartDMR, 5000);
					m_status = ServerState.STARTING;
					return;
				} else {
					// The root URL and the device's HTTP port both come from the server's bound
					// address and port.
					if(m_DMREngine != null)
						m_DMREngine.setRootURL(m_HttpServer.getHostAddress(), m_HttpServer.getBindPort());

                    if (m_device != null) {
                        m_device.start();
                        m_device.setHTTPPort(m_HttpServer.getBindPort());
                    }
                }
			}
            /*update status*/
            m_status = ServerState.STARTED;

            Logger.debug(TAG, "[startDMR] Success");

			JSONObject jsonObj11 = new JSONObject();
			try {
				jsonObj11.put("Status", "Success");
				jsonObj11.put("Name", m_serverName);
				jsonObj11.put("Location", "http://"+ m_HttpServer.getHostAddress() + ":" + m_HttpServer.getBindPort());
			} catch (JSONException e1) {
			}

			String[] params1 = new String[]{"DMR Start", jsonObj11.toString()};
			m_HufJS.AddJSFunction(m_callbackJS, params1);
			}
		}
	}

	/**
	 * Runs on the timer thread but only calls startDMR, which checks the hotspot flag again and
	 * queues a fresh start task on the pool.
	 */
	private class retryDMRTask extends TimerTask {
		/**
		 * These empty defaults are always replaced by the constructor.
		 */
		String mDMRName = "";
		String mCallbackJS = "";

		public retryDMRTask(String DMRName, String callbackJS) {
			mDMRName = DMRName;
			mCallbackJS = callbackJS;
		}

		@Override
		public void run() {
			startDMR(mDMRName, mCallbackJS);
		}
	}
}
