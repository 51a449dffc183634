/*
 * Receives trunk up and down transitions with the monitoring record and the trunk's gateway ID.
 */
package com.solnetro.trunkmonitor.trunk;

public interface TrunkAlertListener {
	public void onTrunkUp (TrunkMonitoringDTO aTrunkMonitoringDTO, long aGwID);

	public void onTrunkDown (TrunkMonitoringDTO aTrunkMonitoringDTO, long aGwID);
}
