package com.torletro.network.spark.utilities;

/**
 * A utility class for serializing accesses to some critical area.
 * 
 */
public class Mutex {
	
	private static final String TAG = "Mutex";
	
	private boolean syncLock = false;
	
	/**
	 * Locks and serializes individual access to some critical area.
	 */
	public synchronized void lock() {
		// This is a loop rather than an if, because notifyAll wakes every waiter and only one may
		// take the lock. The lock is not reentrant: a second lock() from the holder blocks
		// forever.
		while (syncLock) {
			try {
				wait();
				
			} catch (Exception e) {
				// An interrupt is swallowed, and the thread goes back to waiting.
				Logger.debug(TAG, "[lock] Exception = " + e);
			}			
		}
		syncLock = true;
	}
	
	/**
	 * Unlocks and signals waiting threads for exiting some critical area.
	 */
	public synchronized void unlock() {
		// Any thread may unlock, not just the one holding the lock.
		syncLock = false;
		notifyAll();
	}
}
