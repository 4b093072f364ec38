/*
 * Non-reentrant lock on the object's monitor: lock() waits until the flag is clear and then sets
 * it, and unlock() clears it and wakes all waiters.
 */
package com.torletro.dms.spark.utilities;

public class Mutex
{
	private static final String TAG = "Mutex";

	private boolean syncLock = false;

	public synchronized void lock() {
		while (syncLock) {
			try {
				// An interrupt is only logged and the wait resumes.
				wait();
			} catch (Exception e) {
				Logger.debug(TAG, "[lock] Exception = " + e);
			}
		}
		syncLock = true;
	}

	public synchronized void unlock() {
		syncLock = false;
		notifyAll();
	}
}
