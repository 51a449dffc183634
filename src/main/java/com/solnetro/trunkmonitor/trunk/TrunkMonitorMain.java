/*
 * Starts the monitor for one POP. It loads a properties file into the system properties, resolves
 * the POP, and wires signaling, the repositories and TrunkMonitorBase together. It then schedules
 * trunk polling every second and repository reloads at the configured interval.
 */
package com.solnetro.trunkmonitor.trunk;

import com.solnetro.db.repo.RepositoryManager;
import com.solnetro.trunkmonitor.sipgateway.AdditionalSignalingIPRepository;
import com.solnetro.trunkmonitor.sipgateway.POPInfo;
import com.solnetro.trunkmonitor.sipgateway.POPRepository;
import com.solnetro.trunkmonitor.sipgateway.SIPSignalingManager;
import com.solnetro.trunkmonitor.sipgateway.SignalingInfoDTO;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrunkMonitorMain {
	private final static Logger logger = LoggerFactory.getLogger(TrunkMonitorMain.class);

	/**
	 * Runs the monitor for the POP named in the settings file given as the first argument, until
	 * stopped. An unknown POP name ends it with exit code 1.
	 */
	public static void main(String[] args) throws Exception {
		try (FileInputStream in = new FileInputStream(args[0])) {
			// The file goes into the system properties, so pop.name and reload.interval.seconds
			// are read from there.
			System.getProperties().load(in);
		}
		String popName = System.getProperty("pop.name");
		POPInfo pop = POPRepository.getInstance().getPOPInfoByName(popName);
		if (pop == null) {
			logger.error("unknown POP name {}", popName);
			System.exit(1);
		}
		// This is set before the repositories and the monitor run, because POP filtering compares
		// switches against this static value.
		AdditionalSignalingIPRepository.popID = pop.popID;

		SIPSignalingManager signaling = new SIPSignalingManager();
		AdditionalSignalingIPRepository.getInstance().setSigManager(signaling);
		// This is called only to create the trunk repository and register it with
		// RepositoryManager.
		TrunkInfoRepository.getInstance();
		GatewayRepository gateways = GatewayRepository.getInstance();
		// TrunkInfoRepository must already exist, since the reset looks each trunk up there.
		TrunkMonitoringRepository.getInstance().resetAllTrunkStatusForThisPop();

		ArrayList<SignalingInfoDTO> signalingList = AdditionalSignalingIPRepository.getInstance()
				.getSwitchInfoListByLocation(pop.popID);
		if (signalingList != null) {
			signaling.onAddSignalingIP(signalingList, true);
		}

		// The signaling manager serves as the ping sender, and setTrunkMonitor then gives it this
		// monitor.
		TrunkMonitorBase monitor = new TrunkMonitorBase(signaling, new TrunkAlertLogger(), gateways);
		signaling.setTrunkMonitor(monitor);

		// A missing or non-numeric property makes parseLong throw, and main fails before anything
		// is scheduled.
		long reloadInterval = Long.parseLong(System.getProperty("reload.interval.seconds"));
		// Two threads let a reload and a polling pass run at the same time; the repository locks
		// keep each map consistent.
		ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
		// A fixed delay starts each pass one second after the previous one ends, so passes never
		// overlap.
		timer.scheduleWithFixedDelay(monitor::monitorTrunks, 1, 1, TimeUnit.SECONDS);
		timer.scheduleWithFixedDelay(RepositoryManager.getInstance()::reload, reloadInterval, reloadInterval,
				TimeUnit.SECONDS);
		// main returns after this, and the executor's non-daemon threads keep the process running.
		logger.info("monitoring the trunks of POP {} (id {})", popName, pop.popID);
	}
}
