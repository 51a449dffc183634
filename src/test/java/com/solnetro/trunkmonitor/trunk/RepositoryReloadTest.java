/*
 * Checks the repository caches against rows inserted before any repository exists, so each first
 * getInstance reads them in full. One test applies changes stamped with the current time and runs
 * reload rounds to show which rows a round reads. The other checks caller lookups, including rows
 * that are expected to give no entry.
 */
package com.solnetro.trunkmonitor.trunk;

import static com.solnetro.trunkmonitor.TestDatabase.exec;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.db.repo.RepositoryManager;
import com.solnetro.trunkmonitor.TestDatabase;
import com.solnetro.trunkmonitor.sipgateway.AdditionalSignalingIPRepository;
import com.solnetro.trunkmonitor.sipgateway.MediaInfoRepository;
import com.solnetro.trunkmonitor.sipgateway.POPRepository;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RepositoryReloadTest {

	@BeforeAll
	static void rowsOfTheFullLoad() throws Exception {
		TestDatabase.reset();
		exec("insert into vbPOPInfo (popID, popName) values (1, 'POP-1')");
		// Only row 1 is expected to be kept: the empty, null and unresolvable listen IPs each give
		// null on lookup.
		exec("insert into vbMediaInfo (miID, miRequestListenIP, miRequestListenPort, miPopID) values "
				+ "(1, '127.0.0.1', 4000, 1), (2, '', 4000, 1), (3, null, 4000, 1), (4, 'no.such.host.invalid', 4000, 1)");
		exec("insert into vbAdditionalSignalingIP (asipID, asipIP, asipPort, asipPopID) values (100, '127.0.0.1', 5060, 1)");
		exec("insert into vbTrunkInfo (trunkID, trunkName, trunkGwID, trunkSignalingID) values (1, 'one', 10, 100), (3, 'three', 30, 100)");
		exec("insert into vbTrunkMonitoring (tmTrunkID, tmMonitoringInterval) values (1, 30), (3, 30)");
		AdditionalSignalingIPRepository.popID = 1;
	}

	@Test
	void reloadRoundReadsOnlyRowsChangedSinceTheLastRound() throws Exception {
		TrunkInfoRepository trunks = TrunkInfoRepository.getInstance();
		TrunkMonitoringRepository monitoring = TrunkMonitoringRepository.getInstance();
		// The interval of 30 is held in milliseconds, so 30 becomes 30000.
		assertEquals(30000, monitoring.getTrunkMonitoringInfoByTrunkID(1).keepAliveSenderInValInMillis);
		assertNull(trunks.getTrunkInfoByTrunkID(2));

		long now = System.currentTimeMillis();
		exec("insert into vbTrunkInfo (trunkID, trunkName, trunkGwID, trunkSignalingID, trunkLastModificationTime) values (2, 'two', 20, 100, ?)", now);
		exec("insert into vbTrunkMonitoring (tmTrunkID, tmLastModificationTime) values (2, ?)", now);
		exec("update vbTrunkMonitoring set tmMonitoringInterval = 60, tmLastModificationTime = ? where tmTrunkID = 1", now);
		// A negated trunk id marks trunk 3 for removal at the next round.
		exec("update vbTrunkMonitoring set tmTrunkID = -3, tmLastModificationTime = ? where tmTrunkID = 3", now);
		// Without the pause, the round could start in the same millisecond as now. lastModifyTime
		// would then equal the stamp, and the next round's >= test would read row 1 again, picking
		// up the interval 90.
		Thread.sleep(5);
		RepositoryManager.getInstance().reload();

		assertEquals("two", trunks.getTrunkInfoByTrunkID(2).trunkName);
		assertNotNull(monitoring.getTrunkMonitoringInfoByTrunkID(2));
		assertEquals(60000, monitoring.getTrunkMonitoringInfoByTrunkID(1).keepAliveSenderInValInMillis);
		assertNull(monitoring.getTrunkMonitoringInfoByTrunkID(3));

		// stamped before the round began, so the next round does not read it
		exec("update vbTrunkMonitoring set tmMonitoringInterval = 90 where tmTrunkID = 1");
		RepositoryManager.getInstance().reload();
		assertEquals(60000, monitoring.getTrunkMonitoringInfoByTrunkID(1).keepAliveSenderInValInMillis);
	}

	@Test
	void lookUpsForCallers() {
		assertEquals(1, POPRepository.getInstance().getPOPInfoByName("POP-1").popID);
		assertNull(POPRepository.getInstance().getPOPInfoByName("POP-2"));

		MediaInfoRepository media = MediaInfoRepository.getInstance();
		assertEquals(4000, media.getMediaInfoDTO(1).mediaListenPort);
		assertNull(media.getMediaInfoDTO(2));
		assertNull(media.getMediaInfoDTO(3));
		assertNull(media.getMediaInfoDTO(4));

		AdditionalSignalingIPRepository signaling = AdditionalSignalingIPRepository.getInstance();
		// No entry is on port 5061, so the lookup gives -1.
		assertEquals(100, signaling.getSIPGatewayID("127.0.0.1", 5060, 1));
		assertEquals(-1, signaling.getSIPGatewayID("127.0.0.1", 5061, 1));
		// Gateway 10 with signaling id 100 is the pair stored for trunk 1.
		assertEquals(1, TrunkInfoRepository.getInstance().getTrunkInfoByGwAndSipID(10, 100).trunkID);
	}
}
