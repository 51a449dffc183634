/*
 * Builds one monitor, two bound signaling entries and two loopback peers for all tests, so the
 * monitor, sockets and alert list are shared. Each test adds its trunks with current stamps and a
 * reload round, and removeTheTrunks negates every trunk id afterwards so the next test starts with
 * none watched. Statuses come from tmMonitoringStatus, where the assertions expect 0 before a
 * verdict, 1 when live and 2 when down.
 */
package com.solnetro.trunkmonitor.trunk;

import static com.solnetro.trunkmonitor.TestDatabase.awaitLong;
import static com.solnetro.trunkmonitor.TestDatabase.exec;
import static com.solnetro.trunkmonitor.TestDatabase.queryLong;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.db.repo.RepositoryManager;
import com.solnetro.trunkmonitor.TestDatabase;
import com.solnetro.trunkmonitor.TestGateway;
import com.solnetro.trunkmonitor.sipgateway.AdditionalSignalingIPRepository;
import com.solnetro.trunkmonitor.sipgateway.SIPSignalingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ping cycle and the replies, through TrunkMonitorBase joined as TrunkMonitorMain joins it, with
 * loopback peers as the gateways: 1 answers, 2 is silent, 3 has its client blocked.
 */
class TrunkMonitorBaseTest {
	static final String STATUS = "select tmMonitoringStatus from vbTrunkMonitoring where tmTrunkID = ?";
	static TestGateway answering;
	static TestGateway silent;
	static TrunkMonitorBase monitor;
	static List<String> alerts = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void joinTheMonitor() throws Exception {
		TestDatabase.reset();
		answering = new TestGateway(true);
		silent = new TestGateway(false);
		// Unstamped rows are read by the full load on the repository's first getInstance.
		exec("insert into vbAdditionalSignalingIP (asipID, asipIP, asipPort, asipPopID) values "
				+ "(100, '127.0.0.1', ?, 1), (101, '127.0.0.1', ?, 1)", TestGateway.freePort(), TestGateway.freePort());
		// Gateway 3 shares the silent peer's port, so any ping sent to it would show up in
		// silent.requests.
		exec("insert into vbGateway (gwID, gwIP, gwPort, gwClientBlocked) values (1, '127.0.0.1', ?, 0), "
				+ "(2, '127.0.0.1', ?, 0), (3, '127.0.0.1', ?, 1)", answering.port(), silent.port(), silent.port());
		AdditionalSignalingIPRepository.popID = 1;
		SIPSignalingManager signaling = new SIPSignalingManager();
		AdditionalSignalingIPRepository.getInstance().setSigManager(signaling);
		// Binds a socket for each POP 1 entry and marks it ACTIVE, called here for the rows the
		// full load read.
		signaling.onAddSignalingIP(AdditionalSignalingIPRepository.getInstance().getSwitchInfoListByLocation(1), true);
		monitor = new TrunkMonitorBase(signaling, new TrunkAlertListener() {
			public void onTrunkUp(TrunkMonitoringDTO dto, long gwID) {
				alerts.add("up " + dto.trunkID);
			}

			public void onTrunkDown(TrunkMonitoringDTO dto, long gwID) {
				alerts.add("down " + dto.trunkID);
			}
		}, GatewayRepository.getInstance());
		// The reader threads hand every response to this monitor, so it is set before any ping is
		// sent.
		signaling.setTrunkMonitor(monitor);
	}

	/**
	 * Adds a trunk pinged at every cycle that goes down after two unanswered pings.
	 */
	static void watch(long trunkID, long gwID, long signalingID, int messageType) throws Exception {
		long now = System.currentTimeMillis();
		exec("insert into vbTrunkInfo (trunkID, trunkGwID, trunkSignalingID, trunkLastModificationTime) values (?, ?, ?, ?)",
				trunkID, gwID, signalingID, now);
		exec("insert into vbTrunkMonitoring (tmTrunkID, tmMessageType, tmMonitoringInterval, tmFailureCount, "
				+ "tmLastModificationTime) values (?, ?, 0, 2, ?)", trunkID, messageType, now);
	}

	@AfterEach
	void removeTheTrunks() throws Exception {
		// Negating every remaining id removes those trunks at the reload; the vbTrunkInfo rows
		// stay.
		exec("update vbTrunkMonitoring set tmTrunkID = -tmTrunkID, tmLastModificationTime = ? where tmTrunkID > 0",
				System.currentTimeMillis());
		RepositoryManager.getInstance().reload();
		alerts.clear();
	}

	@Test
	void answeredOptionsBringTheTrunkLiveWithOneUpAlert() throws Exception {
		watch(1, 1, 100, TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_OPTION);
		RepositoryManager.getInstance().reload();

		monitor.monitorTrunks();
		// The reply is handled on the socket's reader thread, so the status is polled rather than
		// read once.
		assertEquals(1, awaitLong(1, STATUS, 1));
		assertTrue(queryLong("select tmLastResponseReceivedTime from vbTrunkMonitoring where tmTrunkID = 1") > 0);
		for (int i = 0; i < 2; i++) {
			// the reply is handled before the next cycle
			Thread.sleep(200);
			monitor.monitorTrunks();
		}
		Thread.sleep(200);
		// Three answered pings give one up alert, not three, since the trunk was already live
		// after the first.
		assertEquals(List.of("up 1"), alerts);
		// Interval 0 means each of the three cycles sent one request.
		assertEquals(3, answering.requests.size());
		assertTrue(answering.requests.get(0).startsWith("OPTIONS sip:127.0.0.1:" + answering.port() + " SIP/2.0\r\n"));
	}

	@Test
	void silentGatewayGoesDownAfterFailureCountPlusOneUpdatesWithOneDownAlert() throws Exception {
		watch(2, 2, 100, TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_UPDATE);
		RepositoryManager.getInstance().reload();

		monitor.monitorTrunks();
		monitor.monitorTrunks();
		// Two unanswered pings with failure count 2 are not enough for a verdict, so the status
		// stays 0.
		assertEquals(0, queryLong(STATUS, 2));
		monitor.monitorTrunks();
		// The third unanswered ping passes the failure count of 2, and the trunk goes down.
		assertEquals(2, queryLong(STATUS, 2));
		monitor.monitorTrunks();
		monitor.monitorTrunks();
		monitor.monitorTrunks();
		// Three more silent cycles add no second down alert.
		assertEquals(List.of("down 2"), alerts);
		assertTrue(silent.requests.get(0).startsWith("UPDATE sip:127.0.0.1:" + silent.port() + " SIP/2.0\r\n"));
	}

	@Test
	void blockedClientMissingOrDeactivatedSwitchGoDownWithoutAlertAndUnknownGatewayIsSkipped() throws Exception {
		// Trunk 3 has a blocked client, trunk 4 an unknown signaling id, trunk 5 a gateway absent
		// from vbGateway, and trunk 6 uses the second entry with the answering peer.
		watch(3, 3, 100, TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_OPTION);
		watch(4, 2, 999, TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_OPTION);
		watch(5, 4, 100, TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_OPTION);
		watch(6, 1, 101, TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_OPTION);
		RepositoryManager.getInstance().reload();
		int silentRequests = silent.requests.size();

		monitor.monitorTrunks();
		assertEquals(1, awaitLong(1, STATUS, 6));
		assertEquals(2, queryLong(STATUS, 3));
		assertEquals(2, queryLong(STATUS, 4));
		// The unknown gateway leaves trunk 5 untouched at status 0.
		assertEquals(0, queryLong(STATUS, 5));
		// No request reached the silent port, so blocked gateway 3 was marked down without a ping.
		assertEquals(silentRequests, silent.requests.size());

		// Setting asipStatus 2 deactivates entry 101, so trunk 6 goes down at the next cycle
		// without a down alert.
		exec("update vbAdditionalSignalingIP set asipStatus = 2, asipLastModificationTime = ? where asipID = 101",
				System.currentTimeMillis());
		RepositoryManager.getInstance().reload();
		monitor.monitorTrunks();
		assertEquals(2, queryLong(STATUS, 6));
		assertEquals(List.of("up 6"), alerts);
	}
}
