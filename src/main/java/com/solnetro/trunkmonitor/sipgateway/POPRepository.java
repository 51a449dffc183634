/*
 * Loads vbPOPInfo once, when the singleton is created, and answers lookups by pop name. It does
 * not register with RepositoryManager, so nothing here reloads it after construction.
 */
package com.solnetro.trunkmonitor.sipgateway;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POPRepository {

	HashMap<String, POPInfo> popDTOByName = null;
	static Logger logger = LoggerFactory.getLogger(POPRepository.class);

	static volatile POPRepository instance = null;

	private POPRepository() {
		popDTOByName = new HashMap<>();
		// Loading in the constructor means the first getInstance call pays for the query, and a
		// failed query leaves the map empty.
		reload();
	}

	public static POPRepository getInstance() {

		if (instance == null) {
			createInstance();
		}

		return instance;
	}

	private static synchronized void createInstance() {

		if (instance == null) {
			instance = new POPRepository();
		}
	}

	/**
	 * Package-private and unsynchronized. Entries are added without clearing, so a second call
	 * would overwrite names it finds and keep stale ones.
	 */
	void reload() {
		Connection cn = null;
		Statement stmt = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();

			String sql = "select popID,popName from vbPOPInfo where popID>0";

			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				POPInfo popInfo = new POPInfo();

				popInfo.popID = rs.getInt(1);

				popInfo.popName = rs.getString(2);

				// When two pops share a name, the later row wins.
				popDTOByName.put(popInfo.popName, popInfo);

			}
		} catch (Exception ex) {
			logger.error("Error while loading pop info from vbPOPInfo table", ex);
		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Throwable e) {
			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
				}
			} catch (Exception e) {
			}

		}

	}

	public synchronized POPInfo getPOPInfoByName(String popName) {

		return popDTOByName.get(popName);
	}
}
