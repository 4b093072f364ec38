package com.torletro.spark.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The IPv4 addresses of this machine's network interfaces, loopback left out. When the system
 * property torletro.host.address is set, that address is the only one.
 */
public class HostInterface {
	public static final String HOST_ADDRESS_PROPERTY = "torletro.host.address";

	public static int getNHostAddresses() {
		return getHostAddresses().size();
	}

	/** The n-th address, or "" when there is no such address. */
	public static String getHostAddress(int n) {
		ArrayList<String> addresses = getHostAddresses();
		return (n >= 0 && n < addresses.size()) ? addresses.get(n) : "";
	}

	private static ArrayList<String> getHostAddresses() {
		ArrayList<String> addresses = new ArrayList<String>();
		String fixed = System.getProperty(HOST_ADDRESS_PROPERTY);
		if (fixed != null && fixed.length() > 0) {
			addresses.add(fixed);
			return addresses;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
						addresses.add(addr.getHostAddress());
				}
			}
		} catch (Exception e) {
			Logger.error("HostInterface", e);
		}
		return addresses;
	}
}
