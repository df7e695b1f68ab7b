/*
 * Walks the network interfaces in the order the system returns them and gives the first IPv4
 * address that is not loopback, on an interface that is up and not loopback itself. Any exception
 * is printed and ends in null, the same as finding no address.
 */
package pl.com.rennemex.socket;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class ToolBox {

	/**
	 * This device's LAN IPv4 address, or null when it has none.
	 */
	public static String getIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
