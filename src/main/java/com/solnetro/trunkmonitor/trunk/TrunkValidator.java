/*
 * Checks gateways for monitoring and maps a reply's addresses back to its trunk.
 */
package com.solnetro.trunkmonitor.trunk;

public interface TrunkValidator {
	public boolean isGatewayValid(long gatewayID) ;
	public boolean isClientBlockedForGateway(long gatewayID);
	public TrunkInfoDTO getTrunkInfo(String receivedFromIP, int receivedFromPort, String switchSignalingIP, int switchPort) ;
}
