/*
 * Advertises one UPnP device over SSDP and answers searches for it. start opens an SSDPMUSocket on
 * the first host address, registers an M-SEARCH handler, sends byebye notices and starts a thread
 * that repeats alive notices. stop sends byebye, removes the handler, ends that thread and stops
 * the socket. The uuid, device type and service list feed both sendNotify and the search replies,
 * which a small thread pool sends after a random delay bounded by the request's MX.
 */
package com.torletro.dms.spark.upnp.ssdp;

import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.dms.spark.utilities.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSDPDevice implements Runnable
{
	private static final String TAG = "SSDPDevice";

	// declaration
	private static final String strServicePrefix	= "urn:schemas-upnp-org:service:";

	/**
	 * Null until start succeeds and again after stop; readers copy it to a local first so a
	 * concurrent stop cannot null it between the check and the use.
	 */
	private SSDPMUSocket    mSocket				= null;
	private String			mHTTPPort			= "";
	private String			mDeviceUuid			= null;
	private String			mDeviceType;
	/**
	 * Alive notices repeat about every mNotifyPeriod seconds, far inside the max-age advertised in
	 * CACHE-CONTROL, so entries do not lapse between bursts.
	 */
	private int				mMaxAge				= 1800; 	// 30 min (in seconds)
	private int				mNotifyPeriod		= 20;		// 20 sec
	private String			mServerString		= "Android, UPnP/1.0, TorleTro Media Server/1.0.0";
	private ArrayList<String>	mServices			= new ArrayList<String>();
	/**
	 * Volatile so the advertiser loop sees stop() clear it; stop also interrupts, which cuts a
	 * sleep short so the loop test ends the thread promptly.
	 */
	private volatile Thread	mAdvertisementThread = null;

	// constructor
	public SSDPDevice(String DeviceType, String uuid)
	{
		mDeviceUuid = uuid;

		// DMS and DMR each preset their service list and device type; any other value adds no
		// services and leaves mDeviceType null.
		if (DeviceType.equals("DMS"))
		{
			addService(strServicePrefix + "ContentDirectory:1");
			addService(strServicePrefix + "ConnectionManager:1");
			mDeviceType	= "urn:schemas-upnp-org:device:MediaServer:1";
		}
		else if (DeviceType.equals("DMR"))
		{
			addService(strServicePrefix + "AVTransport:1");
			addService(strServicePrefix + "ConnectionManager:1");
			addService(strServicePrefix + "RenderingControl:1");
			mDeviceType	= "urn:schemas-upnp-org:device:MediaRenderer:1";
		}
	}

	// finalize
	protected void finalize()
	{

	}

	public String getUuid()
	{
		return mDeviceUuid;
	}

	public void setHTTPPort(String strHTTPPort)
	{
		mHTTPPort = strHTTPPort;
	}

	// run
	public void run()
	{
		Thread thisThread = Thread.currentThread();

		while(thisThread == mAdvertisementThread) 
		{
			// random wait			
			long sleepTime = MiscUtils.getRandomNumber(50, 100);
			try 
			{
				Thread.sleep(sleepTime);
			} 
			catch (InterruptedException e) 
			{
				Logger.warning(TAG, e);
			}

			// notify twice (rootdevice, uuid, device, serivce)
			for(int i=0; i<2; i++) 
			{
				// send rootdevice:alive: uuid::upnp:rootdevice 
				sendNotify("ssdp:alive", getUuid() + "::upnp:rootdevice", "upnp:rootdevice");

				// send uuid:alive: uuid
				sendNotify("ssdp:alive", getUuid(), getUuid());

				// send device:alive: uuid::urn:schemas-upnp-org:device:deviceType:v
				sendNotify("ssdp:alive", getUuid() + "::" + mDeviceType, mDeviceType);

				// send service:alive: uuid::urn:schemas-upnp-org:service:serviceType:v
				for(int t=0; t<mServices.size(); t++) 
				{
					// With the three notices above, each round sends 3 plus the service count,
					// e.g. 5 for a DMS or 6 for a DMR, and two rounds 100 ms apart make one burst.
					sendNotify("ssdp:alive", getUuid() + "::" + mServices.get(t).toString(), mServices.get(t).toString());
				}

				// sleep a while
				try 
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e) 
				{
					e.printStackTrace();
				}
			}

			// notify period
			try 
			{
				Thread.sleep(mNotifyPeriod * 1000);
			} 
			catch (InterruptedException e) 
			{
				Logger.warning(TAG, e);
			}
		}
	}

	//============================================================================== Notify

	private void sendNotify(String NTS, String USN, String NT)
	{
		SSDPMUSocket socket = mSocket;
		if(socket != null)
		{
			SSDPRequest request = new SSDPRequest();
			request.setStatusLine("NOTIFY * HTTP/1.1");

			// Alive notices carry location, server, max-age and NT; byebye ones carry only HOST,
			// NTS and USN; any other NTS sends just the status line.
			if(NTS.equals("ssdp:alive")) 
			{
				try 
				{
					request.setParam("LOCATION",			"http://" + getCurrentHostAddress() + ":" + mHTTPPort + "/");
					request.setParam("HOST",				"239.255.255.250:1900");
					request.setParam("SERVER",				mServerString);
					request.setParam("NTS",					NTS);
					request.setParam("USN",					USN);
					request.setParam("CACHE-CONTROL",		"max-age=" + mMaxAge);
					request.setParam("NT",					NT);
				} 
				catch (SSDPException e) 
				{
					e.printStackTrace();
				}	
			} 
			else if(NTS.equals("ssdp:byebye")) 
			{
				try 
				{
					request.setParam("HOST",				"239.255.255.250:1900");
					request.setParam("NTS",					NTS);
					request.setParam("USN",					USN);	
				} 
				catch (SSDPException e) 
				{
					e.printStackTrace();
				}
			}

			String requestData = request.getData();
			// Every notice goes to the SSDP multicast group and port named in the HOST header.
			socket.msend("239.255.255.250", 1900, requestData);
		}
	}

	private boolean initMUSocket()
	{
		boolean		bRet			= false;
		int			nHostAddrs		= HostInterface.getNHostAddresses();
		// Only the first host address is used; with none, no socket is created and start returns
		// without advertising.
		if ( 0 < nHostAddrs)
		{
			String  localAddr   = HostInterface.getHostAddress(0);
			mSocket				= new SSDPMUSocket(localAddr);
			mSocket.start();
			bRet				= true;
		}

		return bRet;
	}

	private void advertiseByebye()
	{
		// notify twice (rootdevice, uuid, device, serivce)
		for(int i=0; i<2; i++) 
		{
			// send rootdevice:byebye: uuid::upnp:rootdevice 
			sendNotify("ssdp:byebye", getUuid() + "::upnp:rootdevice", "upnp:rootdevice");

			// send uuid:byebye: uuid
			sendNotify("ssdp:byebye", getUuid(), getUuid());

			// send device:byebye: uuid::urn:schemas-upnp-org:device:deviceType:v
			sendNotify("ssdp:byebye", getUuid() + "::" + mDeviceType, mDeviceType);

			// send service:byebye: uuid::urn:schemas-upnp-org:service:serviceType:v
			for(int t=0; t<mServices.size(); t++) 
			{
				sendNotify("ssdp:byebye", getUuid() + "::" + mServices.get(t).toString(), mServices.get(t).toString());
			}

			// sleep a while
			try 
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	}

	public void start()
	{		
		if ( mSocket == null )
		{
			if ( initMUSocket() )
			{
				// M-SEARCH requests are dispatched by their status line, and stop removes the
				// handler by the same key.
				mSocket.addSSDPRequestHandler("M-SEARCH * HTTP/1.1", new MSearchResponseHandler());
			}
			else
			{
				return;
			}

			// Local address, port and group are appended to the thread name only when the socket
			// reports a non-empty local address.
			StringBuffer name = new StringBuffer("SSDP Device Advertiser/");
		
			String localAddr = mSocket.getLocalAddress();
			if (localAddr != null && localAddr.length() > 0)
			{
				name.append(mSocket.getLocalAddress()).append(':');
				name.append(mSocket.getLocalPort()).append(" -> ");
				name.append(mSocket.getMulticastGroup());
			}

			// Byebye goes out before the advertiser thread's first alive notice, withdrawing any
			// entry control points still hold for this uuid.
			advertiseByebye();
			
			mAdvertisementThread = new Thread(this, name.toString());
			mAdvertisementThread.start();
		}
	}
	
	public void stop()
	{
		if ( mSocket != null )
		{
			// Byebye is sent while mSocket is still set, since sendNotify skips sending once it is
			// null.
			advertiseByebye();
			mSocket.removeSSDPRequestHandler("M-SEARCH * HTTP/1.1");

			if(mAdvertisementThread != null)
			{
				mAdvertisementThread.interrupt();
				mAdvertisementThread = null;
			}

			if( mSocket != null )
			{
				mSocket.stop();
				mSocket = null;				
			}
		}
	}

	/**
	* Add service type.
	* 
	* @param st a service type
	*/
	public void addService(String st)
	{
		mServices.add(st);
	}

	/**
	* Remove service type.
	* 
	* @param st a service type
	*/
	public void removeService(String st)
	{
		mServices.remove(st);
	}

	//============================================================================== M-SEARCH Response
	private class MSearchResponseHandler implements ISSDPRequestHandler
	{
		/**
		 * With 10 threads and a queue of one, up to 11 searches can be pending; a 12th arriving
		 * while all are busy is rejected.
		 */
		int					m_corePoolSize	= 10;
		int					m_maxPoolSize	= 10;
		long				m_keepAliveTime	= 10;
		ArrayBlockingQueue<Runnable> m_queue		= new ArrayBlockingQueue<Runnable>(1);
		private				ThreadPoolExecutor m_threadpool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);

		protected void finalize()
		{
			m_threadpool.shutdown();
		}

		public void handleRequest(SSDPRequest request, String remoteAddr, int port)
		{
			class RequestHandler implements Runnable
			{
				SSDPRequest		mRequest		= null;
				String			mRemoteAddr		= null;
				int				mPort			= 0 ;
				
				public RequestHandler(SSDPRequest request, String remoteAddr, int port)
				{
					mRequest	= request;
					mRemoteAddr	= remoteAddr;
					mPort		= port;
				}
				
				public void run()
				{
					// MX defaults to 1 when absent or not a number, then is clamped to 1..5; e.g.
					// "3" allows up to 3000 ms of delay and "10" is cut to 5.
					int mx = 1;
					String mxValue = mRequest.getParam("MX");
					if (mxValue != null)
					{
						try
						{
							mx = Integer.parseInt(mxValue.trim());
						}
						catch (NumberFormatException e)
						{
							Logger.warning(TAG, e);
						}
					}

					if(mx > 5) 
					{
						mx = 5;
					} 
					else if(mx < 1)
					{
						mx = 1;
					}
				
					// random to response
					int wait = MiscUtils.getRandomNumber(0, mx * 1000);
					try
					{
						// The random delay spreads replies across the MX window so many responders
						// do not answer at the same moment.
						Thread.sleep(wait);
					}
					catch(InterruptedException e)
					{
						Logger.warning(TAG, e);
					}
					responseMSearch(mRequest.getParam("ST"), mRemoteAddr, mPort);
				}
			}	
			
			try
			{
				// A rejected task, when pool and queue are full or the pool is shut down, is
				// logged and the search goes unanswered.
				m_threadpool.execute(new RequestHandler(request, remoteAddr, port));
			}
			catch (RejectedExecutionException e1)
			{
				Logger.warning(TAG, "M-SEARCH request dropped, " + e1);
			}
		}
	}


	private void responseMSearch(String ST, String remoteAddr, int port)
	{
		// A search without ST gets no reply, and an ST matching nothing below gets none either.
		if(ST == null)
		{
			return;
		}

		// ssdp:all gets one reply per target: root device, uuid, device type and each service,
		// e.g. five for a DMS.
		if(ST.equalsIgnoreCase("ssdp:all")) 
		{
			sendMSearchResponse("upnp:rootdevice", remoteAddr, port);
			sendMSearchResponse(mDeviceUuid, remoteAddr, port);
			sendMSearchResponse(mDeviceType, remoteAddr, port);

			for(int t=0; t<mServices.size(); t++) 
			{
				sendMSearchResponse(mServices.get(t).toString(), remoteAddr, port);
			}
		}
		else if(ST.equalsIgnoreCase("upnp:rootdevice") ||
			ST.equalsIgnoreCase(mDeviceUuid) ||
			ST.equalsIgnoreCase(mDeviceType) ||
			mServices.contains(ST)) 
		{
			// A specific ST, the device matched ignoring case or one of its own services, is
			// echoed back as the reply's ST.
			sendMSearchResponse(ST, remoteAddr, port);
		} 
	}

	private void sendMSearchResponse(String ST, String  remoteIP, int remotePort)
	{
		SSDPMUSocket socket = mSocket;
		if (socket != null)
		{
			SSDPMSearchResponse resp = null;
			String location = "http://" + getCurrentHostAddress() + ":" + mHTTPPort + "/";
			try 
			{
				resp = new SSDPMSearchResponse(ST, mDeviceUuid, location, mMaxAge, mServerString, "");
			} 
			catch (SSDPException e) 
			{
				e.printStackTrace();
			}

			// The reply goes by unicast to the searcher's address and port rather than to the
			// group.
			socket.send(remoteIP, remotePort, resp.getData());
		}
	}

	private String getCurrentHostAddress()
	{
		SSDPMUSocket socket = mSocket;
		return socket == null? "" : socket.getLocalAddress().toString();
	}

}
