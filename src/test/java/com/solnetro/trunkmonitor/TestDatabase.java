package com.solnetro.trunkmonitor;

import com.solnetro.db.manager.DatabaseManager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The tests' access to the database of trunkmonitor.properties, the settings the program runs with.
 */
public class TestDatabase {
	static final String[] TABLES = { "vbPOPInfo", "vbAdditionalSignalingIP", "vbMediaInfo", "vbGateway",
			"vbTrunkInfo", "vbTrunkMonitoring" };

	/**
	 * Loads the settings as TrunkMonitorMain does and empties every table.
	 */
	public static void reset() throws Exception {
		try (FileInputStream in = new FileInputStream("trunkmonitor.properties")) {
			System.getProperties().load(in);
		}
		for (String table : TABLES) {
			exec("delete from " + table);
		}
	}

	public static void exec(String sql, Object... params) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public static long queryLong(String sql, Object... params) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * Polls the query for up to ten seconds until it gives the expected value; returns the last one.
	 */
	public static long awaitLong(long expected, String sql, Object... params) throws Exception {
		long value = queryLong(sql, params);
		for (int i = 0; i < 100 && value != expected; i++) {
			Thread.sleep(100);
			value = queryLong(sql, params);
		}
		return value;
	}
}
