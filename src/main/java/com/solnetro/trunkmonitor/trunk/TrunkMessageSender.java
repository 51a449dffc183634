/*
 * Sends a ping of the given message type to a signaling switch on behalf of a gateway's trunk.
 */
package com.solnetro.trunkmonitor.trunk;

import com.solnetro.trunkmonitor.sipgateway.SignalingInfoDTO;

public interface TrunkMessageSender {
    public void sendPingRequest(SignalingInfoDTO signalingInfo, long requestSourceGatewayID, int messageType, TrunkMonitoringDTO trunkMonitoringDTO);    
}
