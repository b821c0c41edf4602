package com.teldedor.laguarmada;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network, without a Context: some network interface other than
 * the loopback is up.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isConnected() {

        try {
            for (NetworkInterface networkInterface :
                Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only whether the interface is up counts, not whether it reaches any server.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ignore) {
        }
        // A SocketException while listing the interfaces counts as offline.
        return false;
    }
}
