package com.torletro.dmr.spark.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The addresses the renderer binds to: the IPv4 addresses of the interfaces that are up, loopback
 * left out. The system property torletro.host.address, when set, is the only address.
 */
public class HostInterface {

    private static final String TAG = "HostInterface";
    public static final String HOST_ADDRESS_PROPERTY = "torletro.host.address";

    /** Set while this device is a Wi-Fi hotspot: only 192.168.x.x addresses are used. */
    public static boolean USE_ONLY_CLASSC_ADDR = false;

    private static ArrayList<String> getHostAddresses() {
        ArrayList<String> list = new ArrayList<String>();
        String fixed = System.getProperty(HOST_ADDRESS_PROPERTY);
        if (fixed != null && fixed.length() > 0) {
            list.add(fixed);
            return list;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    String host = addr.getHostAddress();
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress())
                        continue;
                    if (USE_ONLY_CLASSC_ADDR && !host.startsWith("192.168."))
                        continue;
                    list.add(host);
                }
            }
        } catch (Exception e) {
            Logger.warning(TAG, e);
        }
        return list;
    }

    public static int getNHostAddresses() {
        return getHostAddresses().size();
    }

    /** "" when there is no such address. */
    public static String getHostAddress(int index) {
        ArrayList<String> list = getHostAddresses();
        return (index < list.size()) ? list.get(index) : "";
    }
}
