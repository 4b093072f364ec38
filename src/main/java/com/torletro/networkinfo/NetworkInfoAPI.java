package com.torletro.networkinfo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The device's Wi-Fi connection as the page shows it: IP address, MAC address, SSID and default
 * gateway, read from the Wi-Fi service. Each value is "" while there is none.
 */
public class NetworkInfoAPI {

	private final WifiManager mWifiManager;

	public NetworkInfoAPI(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public String getIpAddress() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return (info == null) ? "" : toDotted(info.getIpAddress());
	}

	public String getMacAddress() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return (info == null || info.getMacAddress() == null) ? "" : info.getMacAddress();
	}

	/**
	 * The service gives the SSID in double quotes when it is UTF-8 text; they are removed.
	 */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = (info == null) ? null : info.getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
			return "";
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public String getDefaultGateway() {
		DhcpInfo dhcp = mWifiManager.getDhcpInfo();
		return (dhcp == null) ? "" : toDotted(dhcp.gateway);
	}

	/**
	 * The service stores an IPv4 address in an int with the first byte lowest; 0 means none.
	 */
	private static String toDotted(int addr) {
		if (addr == 0)
			return "";
		return (addr & 0xff) + "." + ((addr >> 8) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >>> 24) & 0xff);
	}
}
