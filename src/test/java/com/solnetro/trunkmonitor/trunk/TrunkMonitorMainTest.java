/*
 * Starts TrunkMonitorMain as a child JVM with this test's class path and reads its merged output
 * from a temporary file. One start, given a settings copy with an unknown POP name, must exit
 * nonzero with an error. The other must reset stored statuses, bring an answering trunk live and
 * take it down once its gateway stops answering.
 */
package com.solnetro.trunkmonitor.trunk;

import static com.solnetro.trunkmonitor.TestDatabase.awaitLong;
import static com.solnetro.trunkmonitor.TestDatabase.exec;
import static com.solnetro.trunkmonitor.TestDatabase.queryLong;
import static org.junit.jupiter.api.Assertions.*;

import com.solnetro.trunkmonitor.TestDatabase;
import com.solnetro.trunkmonitor.TestGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The start, run as its own process with the settings file, as the README starts it.
 */
class TrunkMonitorMainTest {
	static final String STATUS = "select tmMonitoringStatus from vbTrunkMonitoring where tmTrunkID = ?";

	/**
	 * Merging the error stream puts error messages and log lines in the same file the tests
	 * search.
	 */
	static Process start(String settings, File output) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TrunkMonitorMain.class.getName(), settings)
				.redirectErrorStream(true).redirectOutput(output).start();
	}

	@Test
	void unknownPopNameEndsTheStartWithAnError() throws Exception {
		TestDatabase.reset();
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("trunkmonitor.properties")) {
			settings.load(in);
		}
		// Only pop.name changes, so the database settings stay valid and the failure comes from
		// the name.
		settings.setProperty("pop.name", "NO-SUCH-POP");
		File file = File.createTempFile("settings", ".properties");
		try (FileOutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		File output = File.createTempFile("start", ".log");
		Process process = start(file.getPath(), output);
		// waitFor gives false if the process is still running after 30 seconds.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertNotEquals(0, process.exitValue());
		assertTrue(Files.readString(output.toPath()).contains("unknown POP name NO-SUCH-POP"));
	}

	@Test
	void startResetsThenWatchesTheTrunksOfThePop() throws Exception {
		TestDatabase.reset();
		TestGateway gateway = new TestGateway(true);
		exec("insert into vbPOPInfo (popID, popName) values (1, 'POP-1')");
		exec("insert into vbAdditionalSignalingIP (asipID, asipIP, asipPort, asipPopID) values (1, '127.0.0.1', ?, 1)",
				TestGateway.freePort());
		exec("insert into vbGateway (gwID, gwIP, gwPort) values (1, '127.0.0.1', ?)", gateway.port());
		exec("insert into vbTrunkInfo (trunkID, trunkGwID, trunkSignalingID) values (1, 1, 1), (2, 9, 1)");
		// Trunk 2 starts at status 2 and has gateway 9, which vbGateway lacks, so reading 0 after
		// the start shows the reset.
		exec("insert into vbTrunkMonitoring (tmTrunkID, tmMonitoringInterval, tmFailureCount, tmMonitoringStatus) "
				+ "values (1, 0, 1, 0), (2, 0, 1, 2)");

		File output = File.createTempFile("start", ".log");
		Process process = start("trunkmonitor.properties", output);
		try {
			assertEquals(1, awaitLong(1, STATUS, 1));
			assertEquals(1, queryLong("select asipLiveStatus from vbAdditionalSignalingIP where asipID = 1"));
			assertEquals(0, queryLong(STATUS, 2));

			// With the socket closed, pings go unanswered, and failure count 1 soon takes trunk 1
			// down.
			gateway.socket.close();
			assertEquals(2, awaitLong(2, STATUS, 1));
		} finally {
			// Destroying the process in finally keeps it from outliving a failed assertion.
			process.destroy();
		}
		// Both alert lines come from TrunkAlertLogger, written before the process was destroyed.
		String log = Files.readString(output.toPath());
		assertTrue(log.contains("trunk up alert: trunk id 1 gateway id 1"));
		assertTrue(log.contains("trunk down alert: trunk id 1 gateway id 1"));
	}
}
