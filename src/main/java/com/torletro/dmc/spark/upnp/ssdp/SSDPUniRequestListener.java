package com.torletro.dmc.spark.upnp.ssdp;

import com.torletro.dmc.spark.utilities.HostInterface;
import com.torletro.dmc.spark.utilities.Logger;

/**
 * This class is the SSDP unicast request listener
 */
public class SSDPUniRequestListener extends SSDPMUSocket {

	private static final String TAG = "SDPUniRequestListener";

	private static Object  sInstanceLock = new Object();
	private static SSDPUniRequestListener sInstance = null;
	/**
	 * This is the number of callers holding the shared listener. Each successful getInstance must
	 * be matched by exactly one finalizeInstance.
	 */
	private static int sReferenceCount = 0;
	
	/**
	 * Initiate SSDP unicast request listener
	 * @throws SSDPException Thrown when no host address is available to bind
	 */
	public static final SSDPUniRequestListener getInstance() throws SSDPException {
		synchronized (sInstanceLock) {
			if (sInstance == null) {
				int nHostAddrs = HostInterface.getNHostAddresses();
				String[] bindAddresses = new String[nHostAddrs];
				for (int n = 0; n < nHostAddrs; n++) {
					bindAddresses[n] = HostInterface.getHostAddress(n);
					Logger.debug(TAG, bindAddresses[n]);
				}

				if (nHostAddrs == 0) {
					throw new SSDPException(TAG, SSDPErrorCode.NO_AVAILABLE_ADDRESS,
							"Cannot find available address to bind");
				}

				// Only the first host address is bound, even when several exist.
				sInstance = new SSDPUniRequestListener(bindAddresses[0]);
				sInstance.start();
			}
			// The count is raised only after creation succeeds, so a thrown exception leaves it
			// unchanged.
			sReferenceCount++;
			return sInstance;
		}
	}
	
	/**
	 * Finalize SSDP unicast request listener
	 */
	public static final void finalizeInstance() {
		synchronized (sInstanceLock) {
			sReferenceCount--;
			// The listener is stopped only when the last holder releases it. The next getInstance
			// then creates a new one.
			if (sReferenceCount == 0) {
				sInstance.stop();
				sInstance = null;
			}
		}
	}
	
	/**
	 * Construct an SSDP unicast request listener.
	 */
	private SSDPUniRequestListener(final String localAddress) {
		super(localAddress);
	}
	
}
