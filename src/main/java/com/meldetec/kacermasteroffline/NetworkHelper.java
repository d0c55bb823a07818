/*
 * Decides whether any non-loopback network interface is up, using only java.net.
 */
package com.meldetec.kacermasteroffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network test without a Context.
 */
final class NetworkHelper {
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				// Only the interface state is checked, so an interface that is up but cannot reach
				// the internet still counts as available.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (final SocketException e) {
			// No interface list means no network
		}
		return false;
	}
}
