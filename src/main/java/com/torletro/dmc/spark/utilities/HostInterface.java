package com.torletro.dmc.spark.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The local addresses the UPnP sockets bind to. When the system property torletro.host.address
 * is set (tests set 127.0.0.1), it is the only address. Otherwise they are the IPv4 addresses of
 * the interfaces that are up, loopback left out, and only 192.168.x.x ones while
 * USE_ONLY_CLASSC_ADDR is set (the device is a Wi-Fi hotspot).
 */
public class HostInterface {
	public static final String HOST_ADDRESS_PROPERTY = "torletro.host.address";

	public static boolean USE_ONLY_CLASSC_ADDR = false;

	public static int getNHostAddresses() {
		return getHostAddresses().size();
	}

	/**
	 * @return the n-th address, or "" when there is none.
	 */
	public static String getHostAddress(int n) {
		List<String> addrs = getHostAddresses();
		return (n < addrs.size()) ? addrs.get(n) : "";
	}

	private static List<String> getHostAddresses() {
		List<String> addrs = new ArrayList<String>();
		String setting = System.getProperty(HOST_ADDRESS_PROPERTY);
		if (setting != null && setting.length() > 0) {
			addrs.add(setting);
			return addrs;
		}
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (Enumeration<InetAddress> e = ni.getInetAddresses(); e.hasMoreElements();) {
					InetAddress addr = e.nextElement();
					if (!(addr instanceof Inet4Address))
						continue;
					String host = addr.getHostAddress();
					if (USE_ONLY_CLASSC_ADDR && !host.startsWith("192.168."))
						continue;
					addrs.add(host);
				}
			}
		} catch (SocketException e) {
			Logger.warning("HostInterface", e);
		}
		return addrs;
	}
}
