package com.solnetro.db.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections to the database named by the settings (system properties db.url,
 * db.user and db.password, which TrunkMonitorMain loads from the settings file).
 */
public class DatabaseManager {
	static volatile DatabaseManager instance = null;

	private DatabaseManager() {
	}

	public static DatabaseManager getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"),
				System.getProperty("db.password"));
	}

	public void freeConnection(Connection connection) throws SQLException {
		connection.close();
	}
}
