/*
 * Lists the machine's network addresses, filtered by three public switches that drop loopback,
 * IPv6 or IPv4 addresses. countAddresses and getAddress walk interfaces and addresses in the same
 * order, so an index below the count picks a definite address as long as the interfaces do not
 * change between calls. A non-empty hostAddress overrides the walk and stands as the single
 * address.
 */
package com.torletro.ads;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkHelper {
    /**
     * The defaults keep only non-loopback IPv4 addresses.
     */
    public static boolean includeLoopback = false;
    public static boolean excludeIpv6 = true;
    public static boolean excludeIpv4 = false;

    private static String hostAddress = "";

    private static final boolean hasHostAddress() {
        return hostAddress.length() > 0;
    }

    private static final boolean isUsableAddress(InetAddress address) {
        if (!includeLoopback && address.isLoopbackAddress()) {
            return false;
        }

        if (excludeIpv6 && address instanceof Inet6Address) {
            return false;
        }

        if (excludeIpv4 && address instanceof Inet4Address) {
            return false;
        }

        return true;
    }

    /**
     * Enumeration errors are logged as a warning, and the count reached so far is returned.
     */
    public static final int countAddresses() {
        int total = 0;
        if (hasHostAddress()) {
            total = 1;
        } else {
            try {
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                    NetworkInterface nif = interfaces.nextElement();
                    for (Enumeration<InetAddress> addrs = nif.getInetAddresses(); addrs.hasMoreElements();) {
                        InetAddress addr = addrs.nextElement();
                        if (isUsableAddress(addr)) {
                            ++total;
                        }
                    }
                }
            } catch (Exception err) {
                LogHelper.log("w", "HostInterface", err.getLocalizedMessage());
            }
        }

        return total;
    }

    /**
     * Skips the first index usable addresses and returns the next one. Example: with usable A, B
     * and C, index 1 skips A and returns B. An index of 3 or more, or an enumeration error, which
     * is swallowed without logging, yields an empty string, and a negative index gives A.
     */
    public static final String getAddress(int index) {
        String address;
        if (hasHostAddress()) {
            address = hostAddress;
        } else {
            int total = 0;
            try {
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                    NetworkInterface nif = interfaces.nextElement();
                    for (Enumeration<InetAddress> addrs = nif.getInetAddresses(); addrs.hasMoreElements();) {
                        InetAddress addr = addrs.nextElement();
                        if (isUsableAddress(addr)) {
                            if (total < index) {
                                total++;
                                continue;
                            }

                            return addr.getHostAddress();
                        }
                    }
                }
            } catch (Exception err) {
            }
            address = "";
        }

        return address;
    }
}
