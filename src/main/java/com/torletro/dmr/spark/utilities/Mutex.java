package com.torletro.dmr.spark.utilities;

/**
 * A non-reentrant lock. A thread that calls lock() twice without unlock() blocks itself forever.
 */
public class Mutex
{
	private static final String TAG = "Mutex";
	private boolean syncLock;
	
	public Mutex()
	{
		syncLock = false;
	}
	
	// If syncLock = true (It means one has got the lock)
	// then the other has to keep waiting until the lock is available
	// If syncLock = false then get syncLock
	public synchronized void lock()
	{
		while(syncLock)
		{
			try
			{
				wait();//cause the current thread to wait
			}
			catch(Exception e)
			{
				Logger.debug(TAG, "[lock] Exception = " + e);
			}
		}
		syncLock = true;
	}
	
	/**
	 * Does not check which thread holds the lock.
	 */
	public synchronized void unlock()
	{
		syncLock = false;
		notifyAll();
	}
}
