/*
 * A static check with no state. It looks only at interface flags, not at whether any host can be
 * reached.
 */
package com.zenvenia.cheb3amerlgili;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network interface other than loopback is up.
 */
final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, and a
            // SocketException counts as unavailable. A device with only loopback up gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
        }
        return false;
    }
}
