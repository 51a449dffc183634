/*
 * Keeps an in-memory cache of the signaling IP rows for the current popID and tells a listener
 * which entries appeared or went away. reload either loads every active row (reloadAll) or only
 * rows changed since RepositoryManager.lastModifyTime. While it scans, changes are gathered into
 * deleteList and newlyAddedList, and once the scan ends they are handed to sigManager, deletions
 * first. Each entry is indexed three ways: by id, by an ip:port:pop key, and by pop. Those indexes
 * are guarded by the instance lock. updateStatus writes each entry's liveStatus back to the table.
 */
package com.solnetro.trunkmonitor.sipgateway;

import com.solnetro.db.manager.DatabaseManager;
import com.solnetro.db.repo.Repository;
import com.solnetro.db.repo.RepositoryManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdditionalSignalingIPRepository implements Repository {
	/**
	 * Separator used by buildKey; with it, host "a", port 5060 and pop 3 give "a:5060:3".
	 */
	public static final String FIELD_CONCATENATOR = ":";
	static Logger logger = LoggerFactory.getLogger(AdditionalSignalingIPRepository.class);
	static volatile AdditionalSignalingIPRepository instance = null;
	HashMap<Long, SignalingInfoDTO> infoDTOByID;
	HashMap<String, Long> IDbyIPAndPortAndPopID;
	HashMap<Integer, ArrayList<SignalingInfoDTO>> ipListByLocation;

	/**
	 * Both lists are filled during a reload and emptied once sigManager has been handed them.
	 */
	ArrayList<SignalingInfoDTO> newlyAddedList = new ArrayList<>();
	ArrayList<SignalingInfoDTO> deleteList = new ArrayList<>();

	/**
	 * Restricts every reload query to one pop; it is 0 until set from outside.
	 */
	public static long popID = 0;

	/**
	 * It must be set before any reload that queues a change, because handleDeleted and
	 * handleNewlyAdded call it without a null check.
	 */
	private AdditionalSignalingInterface sigManager = null;

	private AdditionalSignalingIPRepository() {
		infoDTOByID = new HashMap<>();
		ipListByLocation = new HashMap<>();
		IDbyIPAndPortAndPopID = new HashMap<>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public void setSigManager(AdditionalSignalingInterface sigManager) {
		this.sigManager = sigManager;
	}

	/**
	 * Creation goes through the synchronized createInstance, so only one instance registers
	 * itself with RepositoryManager.
	 */
	public static AdditionalSignalingIPRepository getInstance() {

		if (instance == null) {
			createInstance();
		}

		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new AdditionalSignalingIPRepository();
		}
	}

	public synchronized void reload(boolean reloadAll) {
		Connection connection = null;
		Statement stmt = null;
		String query = "select asipID, asipIP, asipPort,asipPopID,asipStatus,asipPublicIP from vbAdditionalSignalingIP where  asipPopID="
				+ popID;

		if (reloadAll) {
			// asipID>0 leaves out the negative-id rows, which mark removals and only matter to an
			// incremental reload.
			query += " and asipStatus=1 and asipID>0";
		} else {
			// An incremental reload reads changed rows of any status, so disabled rows and removal
			// markers come through as well.
			query += " and asipLastModificationTime>=" + RepositoryManager.lastModifyTime;
		}

		logger.debug(query);

		try {
			connection = DatabaseManager.getInstance().getConnection();

			stmt = connection.createStatement();

			ResultSet r = stmt.executeQuery(query);
			while (r.next()) {
				long id = r.getLong("asipID");
				String ip = r.getString("asipIP");
				int port = r.getInt("asipPort");
				int popID = r.getInt("asipPopID");
				int status = r.getInt("asipStatus");
				String sigPublicIP = r.getString("asipPublicIP");
				// A missing or empty public IP falls back to the signaling IP.
				if (sigPublicIP == null || sigPublicIP.isEmpty()) {
					sigPublicIP = ip;
				}

				SignalingInfoDTO infoDTO = infoDTOByID.get(id);
				if (infoDTO == null) {
					infoDTO = handleNewDTO(reloadAll, id, ip, port, popID, status, sigPublicIP);
				} else {
					handleExistingDTO(infoDTO, status, port, ip, popID, id, sigPublicIP);
				}
			}

			r.close();

			// Deletions go out before additions. An ip/port that was retired and re-added in the
			// same pass is then reported as removed before it is reported as added.
			handleDeleted();
			handleNewlyAdded();

		} catch (Exception ex) {
			logger.error("Error while loading SIp gateway Info from vbAdditionalSignalingIP table", ex);
		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Throwable e) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * The flag passed to the listener is always false, whichever reload mode produced the list.
	 */
	private void handleDeleted() {
		if (!deleteList.isEmpty()) {
			sigManager.onDeleteOrUpdateSignalingIP(deleteList, false);
			deleteList.clear();
		}

	}

	private void handleNewlyAdded() {
		if (!newlyAddedList.isEmpty()) {
			sigManager.onAddSignalingIP(newlyAddedList, false);
			newlyAddedList.clear();
		}

	}

	/**
	 * A change in status, port or ip retires the entry, through sigManager when it is live, and an
	 * entry that is now active is rebuilt under the same id. A change to publicIP alone is applied in
	 * place and sends no callback.
	 */
	private void handleExistingDTO(SignalingInfoDTO infoDTO, int status, int port, String ip, int popID, long id,
			String sigPublicIP) {

		logger.debug("Old status: {}, New status: {}", infoDTO.status, status);
		// For example, a row whose port changes from 5060 to 5070 retires the old key; a row that
		// changes only asipPublicIP skips this block.
		if (infoDTO.status != status || infoDTO.port != port || !infoDTO.ip.equals(ip)) {
			if (infoDTO.liveStatus == SignalingInfoDTO.LIVE_STATUS_ACTIVE) {
				addToDeleteList(infoDTO.ip, infoDTO.port, infoDTO.popID, infoDTO);
			} else {
				IDbyIPAndPortAndPopID.remove(buildKey(infoDTO.ip, infoDTO.port, infoDTO.popID));
			}

			if (status == SignalingInfoDTO.STATUS_ACTIVE) {
				// The old object leaves its pop list. createNewDTO then overwrites its infoDTOByID
				// entry, so the id maps to a fresh object.
				ipListByLocation.get(infoDTO.popID).remove(infoDTO);
				createNewDTO(false, id, ip, port, popID, status, sigPublicIP);
			}
		}
		infoDTO.status = status;
		infoDTO.publicIP = sigPublicIP;
	}

	private SignalingInfoDTO handleNewDTO(boolean reloadAll, long id, String ip, int port, int popID, int status,
			String sigPublicIP) {
		// a negative id marks the removal of the entry with the matching positive id
		if (id < 0) {
			// A row with id -7 acts on cached entry 7; when 7 is not cached, the row is ignored.
			SignalingInfoDTO existingDTO = infoDTOByID.get(-id);
			if (existingDTO == null) {
				return null;
			}

			// The listener hears of the removal only on an incremental reload of an entry that is
			// both configured active and live; otherwise the lookup key is just dropped. The key
			// is built from the marker row's ip, port and pop.
			if (!reloadAll && existingDTO.status == SignalingInfoDTO.STATUS_ACTIVE
					&& existingDTO.liveStatus == SignalingInfoDTO.LIVE_STATUS_ACTIVE) {
				addToDeleteList(ip, port, popID, existingDTO);
			} else {
				IDbyIPAndPortAndPopID.remove(buildKey(ip, port, popID));
			}

			return null;
		}

		return createNewDTO(reloadAll, id, ip, port, popID, status, sigPublicIP);

	}

	private SignalingInfoDTO createNewDTO(boolean reloadAll, long id, String ip, int port, int popID, int status,
			String sigPublicIP) {
		SignalingInfoDTO newDTO = new SignalingInfoDTO();
		newDTO.id = id;
		newDTO.popID = popID;
		newDTO.ip = ip;
		newDTO.port = port;
		newDTO.status = status;
		newDTO.publicIP = sigPublicIP;
		infoDTOByID.put(id, newDTO);

		String key = buildKey(ip, port, popID);
		IDbyIPAndPortAndPopID.put(key, id);

		ArrayList<SignalingInfoDTO> list = ipListByLocation.computeIfAbsent(popID, k -> new ArrayList<>());

		// Only incremental reloads queue new active entries, so the initial full load sends no add
		// callbacks.
		if (!reloadAll && status == SignalingInfoDTO.STATUS_ACTIVE) {
			newlyAddedList.add(newDTO);
		}

		list.add(newDTO);
		return newDTO;
	}

	private String buildKey(String ip, int port, int popID) {
		return ip + FIELD_CONCATENATOR + port + FIELD_CONCATENATOR + popID;
	}

	/**
	 * Dropping the key first means getSIPGatewayID returns -1 for that address even before the
	 * listener has been called.
	 */
	private void addToDeleteList(String ip, int port, int popID, SignalingInfoDTO infoDTO) {
		String key = buildKey(ip, port, popID);
		IDbyIPAndPortAndPopID.remove(key);
		deleteList.add(infoDTO);
	}

	public synchronized long getSIPGatewayID(String ip, int port, int popID) {
		Long id = IDbyIPAndPortAndPopID.get(buildKey(ip, port, popID));
		if (id == null) {
			// -1 means no cached entry for that ip, port and pop.
			return -1;
		}
		return id;
	}

	public synchronized ArrayList<SignalingInfoDTO> getSwitchInfoListByLocation(int popID) {

		// Returns the cached list itself, not a copy, or null for a pop that has no entries.
		return ipListByLocation.get(popID);
	}

	public synchronized SignalingInfoDTO getSwitchInfoByID(long id) {

		return infoDTOByID.get(id);
	}

	@Override
	public String getTableName() {
		return "vbAdditionalSignalingIP";
	}

	/**
	 * Not synchronized with reload. Each DTO gets its own prepared statement, and an exception
	 * stops the remaining updates after logging.
	 */
	public void updateStatus(ArrayList<SignalingInfoDTO> list) {

		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			for (int i = 0; i < list.size(); i++) {
				SignalingInfoDTO dto = list.get(i);
				String sql = "update vbAdditionalSignalingIP set asipLiveStatus= ?  where asipID= ?";

				ps = connection.prepareStatement(sql);
				ps.setInt(1, dto.liveStatus);
				ps.setLong(2, dto.id);

				logger.debug(ps.toString());
				int updated = ps.executeUpdate();
				logger.debug(" updated :{}", updated);
				ps.close();
			}

		} catch (Exception ex) {
			logger.error("Error while updating  SIp gateway status ", ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Throwable e) {
			}

			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {
			}

		}
	}

}
