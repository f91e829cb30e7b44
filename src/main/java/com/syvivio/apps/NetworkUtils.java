/*
 * Checks only interface state through java.net, without opening any connection.
 */
package com.syvivio.apps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Tells whether the device has a network to download through
public final class NetworkUtils {
    private NetworkUtils() {}

    // True when a network interface other than loopback is up
    public static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first interface that is up and not loopback ends the search with true.
                if (ni.isUp() && !ni.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        // Also reached when there are no interfaces at all.
        return false;
    }
}
