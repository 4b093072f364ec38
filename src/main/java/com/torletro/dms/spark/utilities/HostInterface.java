package com.torletro.dms.spark.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The local addresses the servers bind to. When the system property torletro.host.address is set,
 * it is the only address; otherwise the IPv4 addresses of the interfaces that are up, loopback
 * left out, and only class C ones while USE_ONLY_CLASSC_ADDR is set (Wi-Fi hotspot).
 */
public class HostInterface
{
	private static final String HOST_ADDRESS_PROPERTY = "torletro.host.address";

	public static boolean USE_ONLY_CLASSC_ADDR = false;

	private static ArrayList<String> getHostAddresses()
	{
		ArrayList<String> addrs = new ArrayList<String>();
		String fixed = System.getProperty(HOST_ADDRESS_PROPERTY);
		if (fixed != null && fixed.length() > 0)
		{
			addrs.add(fixed);
			return addrs;
		}
		try
		{
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements())
			{
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				Enumeration<InetAddress> ias = ni.getInetAddresses();
				while (ias.hasMoreElements())
				{
					InetAddress ia = ias.nextElement();
					if (!(ia instanceof Inet4Address) || ia.isLoopbackAddress())
						continue;
					int first = ia.getAddress()[0] & 0xff;
					if (USE_ONLY_CLASSC_ADDR && (first < 192 || first > 223))
						continue;
					addrs.add(ia.getHostAddress());
				}
			}
		}
		catch (Exception e)
		{
			Logger.warning("HostInterface", e);
		}
		return addrs;
	}

	public static int getNHostAddresses()
	{
		return getHostAddresses().size();
	}

	/**
	 * Returns "" for an index past the addresses found.
	 */
	public static String getHostAddress(int n)
	{
		ArrayList<String> addrs = getHostAddresses();
		return (n < addrs.size()) ? addrs.get(n) : "";
	}
}
