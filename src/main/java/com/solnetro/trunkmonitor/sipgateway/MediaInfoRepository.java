/*
 * Caches vbMediaInfo rows by id, each with a resolved listen address. The cache is rebuilt from
 * scratch on every reload, and lookups go through the same instance lock.
 */
package com.solnetro.trunkmonitor.sipgateway;

import com.solnetro.db.manager.DatabaseManager;
import com.solnetro.db.repo.Repository;
import com.solnetro.db.repo.RepositoryManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaInfoRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(MediaInfoRepository.class);

	static volatile MediaInfoRepository instance = null;

	HashMap<Integer, MediaInfoDTO> mediaInfoById = null;

	private MediaInfoRepository() {
		mediaInfoById = new HashMap<>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static MediaInfoRepository getInstance() {

		if (instance == null) {
			createInstance();
		}

		return instance;
	}

	private static synchronized void createInstance() {

		if (instance == null) {
			instance = new MediaInfoRepository();
		}
	}

	/**
	 * reloadAll is ignored; every call clears the map and reads every row with a positive id.
	 */
	public synchronized void reload(boolean reloadAll) {
		Connection cn = null;
		Statement stmt = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();

			// The map is cleared before the query runs, so a failure part way through leaves it
			// empty or partly filled until the next reload.
			mediaInfoById.clear();

			String sql = "select miID,miRequestListenIP,miRequestListenPort,miPopID from vbMediaInfo where miID>0";

			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String mediaListenIP = rs.getString(2);
				if (mediaListenIP == null || mediaListenIP.isEmpty()) {
					continue;
				}

				InetAddress mediaAddress = null;
				try {
					// A hostname here may need a name lookup. A row whose address cannot be
					// resolved is skipped, just like one with an empty IP.
					mediaAddress = InetAddress.getByName(mediaListenIP);
				} catch (Exception ee) {

					continue;
				}
				MediaInfoDTO mediaInfo = new MediaInfoDTO();

				mediaInfo.mediaInID = rs.getInt(1);
				mediaInfoById.put(mediaInfo.mediaInID, mediaInfo);

				mediaInfo.mediaRequestListenIP = mediaAddress;

				mediaInfo.mediaListenPort = rs.getInt(3);
				mediaInfo.popID = rs.getInt(4);

			}
		} catch (Exception ex) {
			logger.error("Error while loading Media Info  from vbMediaInfo table", ex);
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

	public String getTableName() {
		return "vbMediaInfo";
	}

	public synchronized MediaInfoDTO getMediaInfoDTO(long mediaID) {

		// The long id is narrowed to int to match the map's key type.
		return mediaInfoById.get((int) mediaID);
	}
}
