package com.brarolio.laguriofebrianoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up. Needs no Context, so services and
     * background tasks can ask it directly.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found; that counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An up interface shows only that a link exists, not that any server can be
                // reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read: offline
        }
        return false;
    }
}
