package com.solnetro.trunkmonitor.sipgateway;

import com.solnetro.trunkmonitor.trunk.GatewayDTO;
import com.solnetro.trunkmonitor.trunk.GatewayRepository;
import com.solnetro.trunkmonitor.trunk.TrunkMessageSender;
import com.solnetro.trunkmonitor.trunk.TrunkMonitorBase;
import com.solnetro.trunkmonitor.trunk.TrunkMonitoringDTO;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SIP side of the monitor: one UDP socket per signaling entry, the pings sent from it to the
 * trunks' gateways, and the responses read on it, which go to TrunkMonitorBase.
 */
public class SIPSignalingManager implements AdditionalSignalingInterface, TrunkMessageSender {
	static Logger logger = LoggerFactory.getLogger(SIPSignalingManager.class);

	HashMap<Long, DatagramSocket> socketBySignalingID = new HashMap<>();

	private TrunkMonitorBase trunkMonitor = null;

	public void setTrunkMonitor(TrunkMonitorBase trunkMonitor) {
		this.trunkMonitor = trunkMonitor;
	}

	/**
	 * Binds a socket on each entry's ip:port and starts reading it; liveStatus is ACTIVE, or FAILED
	 * when the bind fails, and is written to the table.
	 */
	@Override
	public void onAddSignalingIP(ArrayList<SignalingInfoDTO> newlyAddedList, boolean reloadAll) {
		for (SignalingInfoDTO signalingInfo : newlyAddedList) {
			String ip = signalingInfo.ip;
			int port = signalingInfo.port;
			try {
				DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, port));
				synchronized (this) {
					socketBySignalingID.put(signalingInfo.id, socket);
				}
				signalingInfo.liveStatus = SignalingInfoDTO.LIVE_STATUS_ACTIVE;
				Thread reader = new Thread(() -> readResponses(socket, ip, port), "sip-" + ip + ":" + port);
				reader.setDaemon(true);
				reader.start();
				logger.info("listening for SIP on {}:{}", ip, port);
			} catch (Exception ex) {
				logger.error("could not bind signaling socket {}:{}", ip, port, ex);
				signalingInfo.liveStatus = SignalingInfoDTO.LIVE_STATUS_FAILED;
			}
		}
		AdditionalSignalingIPRepository.getInstance().updateStatus(newlyAddedList);
	}

	/**
	 * Closes each entry's socket; liveStatus is NOT_CHECKED and is written to the table.
	 */
	@Override
	public void onDeleteOrUpdateSignalingIP(ArrayList<SignalingInfoDTO> deleteList, boolean reloadAll) {
		for (SignalingInfoDTO signalingInfo : deleteList) {
			DatagramSocket socket;
			synchronized (this) {
				socket = socketBySignalingID.remove(signalingInfo.id);
			}
			if (socket != null) {
				socket.close();
				logger.info("closed SIP socket {}:{}", signalingInfo.ip, signalingInfo.port);
			}
			signalingInfo.liveStatus = SignalingInfoDTO.LIVE_STATUS_NOT_CHECKED;
		}
		AdditionalSignalingIPRepository.getInstance().updateStatus(deleteList);
	}

	/**
	 * Sends an OPTIONS, or an UPDATE for message type 2, from the entry's socket to the gateway.
	 */
	@Override
	public void sendPingRequest(SignalingInfoDTO signalingInfo, long requestSourceGatewayID, int messageType,
			TrunkMonitoringDTO trunkMonitoringDTO) {
		DatagramSocket socket;
		synchronized (this) {
			socket = socketBySignalingID.get(signalingInfo.id);
		}
		GatewayDTO gateway = GatewayRepository.getInstance().getGatewayByID(requestSourceGatewayID);
		if (socket == null || gateway == null) {
			logger.warn("not sending ping for trunk id {}: no socket for signaling id {} or no gateway id {}",
					trunkMonitoringDTO.trunkID, signalingInfo.id, requestSourceGatewayID);
			return;
		}

		String method = messageType == TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_UPDATE ? "UPDATE" : "OPTIONS";
		String local = signalingInfo.publicIP + ":" + signalingInfo.port;
		String target = "sip:" + gateway.ip + ":" + gateway.port;
		String message = method + " " + target + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + local + ";rport;branch=z9hG4bK" + UUID.randomUUID() + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:trunkmonitor@" + local + ">;tag=" + UUID.randomUUID() + "\r\n"
				+ "To: <" + target + ">\r\n"
				+ "Call-ID: " + UUID.randomUUID() + "@" + signalingInfo.publicIP + "\r\n"
				+ "CSeq: 1 " + method + "\r\n"
				+ "Contact: <sip:trunkmonitor@" + local + ">\r\n"
				+ "Content-Length: 0\r\n\r\n";
		byte[] data = message.getBytes(StandardCharsets.US_ASCII);
		try {
			socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(gateway.ip, gateway.port)));
			logger.debug("sent {} for trunk id {} to {}", method, trunkMonitoringDTO.trunkID, target);
		} catch (Exception ex) {
			logger.error("could not send {} to {}", method, target, ex);
		}
	}

	/**
	 * Hands every SIP response read on the socket to TrunkMonitorBase until the socket is closed.
	 */
	private void readResponses(DatagramSocket socket, String ip, int port) {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
				if (message.startsWith("SIP/2.0 ")) {
					trunkMonitor.handleTrunkHeartBeatResponse(packet.getAddress().getHostAddress(), packet.getPort(),
							ip, port);
				}
			} catch (Exception ex) {
				if (!socket.isClosed()) {
					logger.error("error while reading SIP on {}:{}", ip, port, ex);
				}
			}
		}
	}
}
