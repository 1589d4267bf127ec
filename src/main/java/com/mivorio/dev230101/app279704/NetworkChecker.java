package com.mivorio.dev230101.app279704;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network interface it could download over.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when some network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // An interface that is up need not reach the internet, so true only means a
                // download could be tried.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A failure to list the interfaces counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
