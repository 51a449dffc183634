package com.solnetro.trunkmonitor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A UDP peer on loopback in the place of a trunk's gateway: it keeps every request and, when it
 * answers, replies 200 OK to it.
 */
public class TestGateway {
	public final DatagramSocket socket;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public TestGateway(boolean answers) throws Exception {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[65535];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					requests.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
					if (answers) {
						byte[] reply = "SIP/2.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
						socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				}
			} catch (Exception closed) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/**
	 * True when nothing holds the UDP port on loopback.
	 */
	public static boolean isFree(int port) {
		try (DatagramSocket probe = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (Exception bound) {
			return false;
		}
	}

	public static int freePort() throws Exception {
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}
}
