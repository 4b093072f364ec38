package com.torletro.dms.spark.upnp.event;

import java.net.URL;

/**
 * An event subscriber: where NOTIFYs go, its SID, its timeout in seconds (-1 for infinite) and
 * the count of NOTIFYs delivered, which is the next SEQ.
 */
public class Subscriber
{
	private String mSID = "";
	private String mDeliveryHost = "";
	private String mDeliveryPath = "/";
	private int mDeliveryPort = 80;
	private long mTimeOut = -1;
	private long mSubscriptionTime = System.currentTimeMillis();
	private long mNotifyCount = 0;

	public void setSID(String sid)
	{
		mSID = sid;
	}

	public String getSID()
	{
		return mSID;
	}

	public void setDeliveryURL(String url)
	{
		try {
			URL u = new URL(url);
			mDeliveryHost = u.getHost();
			mDeliveryPort = (u.getPort() == -1) ? u.getDefaultPort() : u.getPort();
			mDeliveryPath = (u.getFile().length() == 0) ? "/" : u.getFile();
		} catch (Exception e) {
			mDeliveryHost = "";
		}
	}

	public String getDeliveryHost()
	{
		return mDeliveryHost;
	}

	public int getDeliveryPort()
	{
		return mDeliveryPort;
	}

	public String getDeliveryPath()
	{
		return mDeliveryPath;
	}

	public void setTimeOut(long timeOut)
	{
		mTimeOut = timeOut;
	}

	public long getTimeOut()
	{
		return mTimeOut;
	}

	public long getNotifyCount()
	{
		return mNotifyCount;
	}

	public void incrementNotifyCount()
	{
		mNotifyCount++;
	}

	/**
	 * Starts the timeout again from now.
	 */
	public void renew()
	{
		mSubscriptionTime = System.currentTimeMillis();
	}

	public boolean isExpired()
	{
		if (mTimeOut == -1)
			return false;
		return System.currentTimeMillis() > mSubscriptionTime + mTimeOut * 1000;
	}
}
