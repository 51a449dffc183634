/*
 * Implements both TrunkAlertListener callbacks as one log line each, info for a trunk coming up
 * and warn for one going down.
 */
package com.solnetro.trunkmonitor.trunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers the up and down alerts of TrunkMonitorBase to the log.
 */
public class TrunkAlertLogger implements TrunkAlertListener {
	static Logger logger = LoggerFactory.getLogger(TrunkAlertLogger.class);

	@Override
	public void onTrunkUp(TrunkMonitoringDTO aTrunkMonitoringDTO, long aGwID) {
		// TrunkMonitorMainTest searches the process output for this exact wording, so changing the
		// text breaks it.
		logger.info("trunk up alert: trunk id {} gateway id {}", aTrunkMonitoringDTO.trunkID, aGwID);
	}

	@Override
	public void onTrunkDown(TrunkMonitoringDTO aTrunkMonitoringDTO, long aGwID) {
		logger.warn("trunk down alert: trunk id {} gateway id {}", aTrunkMonitoringDTO.trunkID, aGwID);
	}
}
