/*
 * Holds one vbTrunkInfo row, which TrunkInfoRepository indexes by trunk, by gateway and by the
 * gateway/signaling pair.
 */
package com.solnetro.trunkmonitor.trunk;

public class TrunkInfoDTO {
	public long trunkID; //vbTrunkInfo.trunkID
	public String trunkName; //vbTrunkInfo.trunkName
	public long gatewayID; //vbTrunkInfo.trunkGwID
	public int sipSwitchID; //vbTrunkInfo.trunkSignalingID 
	public String mediaIP; //vbTrunkInfo.trunkMediaIP 
}
