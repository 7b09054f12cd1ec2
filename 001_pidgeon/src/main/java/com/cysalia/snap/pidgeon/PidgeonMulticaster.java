package com.cysalia.snap.pidgeon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Sends one datagram to a multicast group.
 */
public class PidgeonMulticaster {
	
	/**
	 * Uses the network interface named inf where this host has one, else the system's default
	 * for the group.
	 */
	public static void send(byte[] b, String ip, int port, String inf) throws IOException {
		try (MulticastSocket s = new MulticastSocket()) {
			NetworkInterface ni = NetworkInterface.getByName(inf);
			if (ni != null) {
				s.setNetworkInterface(ni);
			}
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), port));
		}
	}
}
