/*
 * Drives signaling entries through RepositoryManager reload rounds and checks each change in three
 * places: the asipLiveStatus column, whether the loopback port is held, and the repository
 * lookups. The steps reuse one row id and one port, so their order matters: add, disable,
 * re-enable, move, remove, then entries whose bind fails.
 */
package com.solnetro.trunkmonitor.sipgateway;

import static com.solnetro.trunkmonitor.TestDatabase.exec;
import static com.solnetro.trunkmonitor.TestDatabase.queryLong;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.db.repo.RepositoryManager;
import com.solnetro.trunkmonitor.TestDatabase;
import com.solnetro.trunkmonitor.TestGateway;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Signaling entries changed at run time reach SIPSignalingManager through the reload rounds.
 */
class SignalingReloadTest {
	static final String LIVE_STATUS = "select asipLiveStatus from vbAdditionalSignalingIP where asipID = ?";

	/**
	 * The stamp is taken after the previous round began, so it is not older than
	 * RepositoryManager.lastModifyTime and the round run here reads the row.
	 */
	static void change(String sql, Object... params) throws Exception {
		Object[] stamped = new Object[params.length + 1];
		stamped[0] = System.currentTimeMillis();
		System.arraycopy(params, 0, stamped, 1, params.length);
		exec(sql, stamped);
		RepositoryManager.getInstance().reload();
	}

	@Test
	void addedDisabledReEnabledMovedAndRemovedEntriesOpenAndCloseTheirSockets() throws Exception {
		TestDatabase.reset();
		// Matches the asipPopID of every row inserted below and the location passed to the
		// lookups.
		AdditionalSignalingIPRepository.popID = 1;
		AdditionalSignalingIPRepository.getInstance().setSigManager(new SIPSignalingManager());
		// freePort closes its probe before returning, so the port is free again for entry 200 to
		// bind.
		int port = TestGateway.freePort();

		change("insert into vbAdditionalSignalingIP (asipLastModificationTime, asipID, asipIP, asipPort, asipPopID) "
				+ "values (?, 200, '127.0.0.1', ?, 1)", port);
		assertEquals(SignalingInfoDTO.LIVE_STATUS_ACTIVE, queryLong(LIVE_STATUS, 200));
		// The probe can't bind while the entry's socket holds the port, which shows the socket was
		// opened.
		assertFalse(TestGateway.isFree(port));

		// Disabling the entry is expected to close its socket and write NOT_CHECKED, as
		// onDeleteOrUpdateSignalingIP does.
		change("update vbAdditionalSignalingIP set asipLastModificationTime = ?, asipStatus = 2 where asipID = 200");
		assertEquals(SignalingInfoDTO.LIVE_STATUS_NOT_CHECKED, queryLong(LIVE_STATUS, 200));
		assertTrue(TestGateway.isFree(port));

		change("update vbAdditionalSignalingIP set asipLastModificationTime = ?, asipStatus = 1 where asipID = 200");
		assertEquals(SignalingInfoDTO.LIVE_STATUS_ACTIVE, queryLong(LIVE_STATUS, 200));
		assertFalse(TestGateway.isFree(port));

		AdditionalSignalingIPRepository repository = AdditionalSignalingIPRepository.getInstance();
		int movedPort = TestGateway.freePort();
		// Moving the port must close the old socket and bind the new one, and the repository must
		// keep one entry for POP 1, not two.
		change("update vbAdditionalSignalingIP set asipLastModificationTime = ?, asipPort = ? where asipID = 200", movedPort);
		assertTrue(TestGateway.isFree(port));
		assertFalse(TestGateway.isFree(movedPort));
		assertEquals(200, repository.getSIPGatewayID("127.0.0.1", movedPort, 1));
		assertEquals(1, repository.getSwitchInfoListByLocation(1).size());

		// The negated id removes the entry, so its socket closes and the ip:port lookup gives -1.
		change("update vbAdditionalSignalingIP set asipLastModificationTime = ?, asipID = -200 where asipID = 200");
		assertTrue(TestGateway.isFree(movedPort));
		assertEquals(-1, repository.getSIPGatewayID("127.0.0.1", movedPort, 1));

		// Both sockets stay bound until the block ends, so entries 201 and 202 fail to bind.
		try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket alsoTaken = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			int takenPort = taken.getLocalPort();
			change("insert into vbAdditionalSignalingIP (asipLastModificationTime, asipID, asipIP, asipPort, asipPopID) "
					+ "values (?, 201, '127.0.0.1', ?, 1), (?, 202, '127.0.0.1', ?, 1)", takenPort,
					System.currentTimeMillis(), alsoTaken.getLocalPort());
			assertEquals(SignalingInfoDTO.LIVE_STATUS_FAILED, queryLong(LIVE_STATUS, 201));

			// entries that failed to bind: one moved to a free port, one removed
			change("update vbAdditionalSignalingIP set asipLastModificationTime = ?, asipPort = ? where asipID = 201", port);
			change("update vbAdditionalSignalingIP set asipLastModificationTime = ?, asipID = -202 where asipID = 202");
			// Port was freed when entry 200 moved away, so the moved entry 201 can bind there.
			assertFalse(TestGateway.isFree(port));
			assertEquals(201, repository.getSIPGatewayID("127.0.0.1", port, 1));
			assertEquals(-1, repository.getSIPGatewayID("127.0.0.1", takenPort, 1));
			assertEquals(-1, repository.getSIPGatewayID("127.0.0.1", alsoTaken.getLocalPort(), 1));
		}
	}
}
