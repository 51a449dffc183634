/*
 * Caches vbTrunkInfo rows in memory as mutable TrunkInfoDTO objects, indexed three ways: by trunk
 * ID, by gateway ID and by a "gatewayID:signalingID" string. A single lazily created instance
 * registers itself with RepositoryManager. Its reload reads either every positive trunk or only
 * the rows modified since RepositoryManager.lastModifyTime. It updates existing DTOs in place, so
 * references held elsewhere see the new values. Reload, the lookups and the snapshot method all
 * lock the instance, so no reader sees a half-updated map.
 */
package com.solnetro.trunkmonitor.trunk;

import com.solnetro.db.manager.DatabaseManager;
import com.solnetro.db.repo.Repository;
import com.solnetro.db.repo.RepositoryManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrunkInfoRepository implements Repository {
	//vbTrunkInfo is the database table from where we get data

	String tableName = "vbTrunkInfo";
	static Logger logger = LoggerFactory.getLogger(TrunkInfoRepository.class);

	/**
	 * volatile, so the unsynchronized null check in getInstance sees a fully built instance.
	 */
	static volatile TrunkInfoRepository instance = null;

	//key: trunkID, value: TrunkInfoDTO
	HashMap<Long , TrunkInfoDTO> trunkInfoByTrunkID = null;

	//key: gatewayID, value: TrunkInfoDTO
	HashMap<Long , TrunkInfoDTO> trunkInfoByGwID = null;

	//key: "gatewayID:sipGwID", value: TrunkInfoDTO
	HashMap<String , TrunkInfoDTO> trunkByGwAndSipGwID = null;

	private TrunkInfoRepository() {
		trunkInfoByTrunkID = new HashMap<Long , TrunkInfoDTO>();
		trunkInfoByGwID = new HashMap<Long , TrunkInfoDTO>();
		trunkByGwAndSipGwID = new HashMap<String , TrunkInfoDTO>();
		// The maps stay empty until reload runs; the constructor loads nothing.
		RepositoryManager.getInstance().addRepository(this);
	}

	public static TrunkInfoRepository getInstance() {
		if (instance == null) {
			//checked again inside the synchronized createInstance
			createInstance();
		}
		return instance;
	}

	private synchronized static void createInstance() {
		if (instance == null) {
			instance = new TrunkInfoRepository();
		}
	}

	public synchronized void reload(boolean reloadAll) {
		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			
			String sql = "SELECT trunkID, trunkName, trunkGwID, trunkSignalingID, trunkMediaIP FROM vbTrunkInfo";
			
			// A full reload takes every positive trunk. A delta reload takes any row changed since
			// the last reload timestamp, whatever its ID.
			if (reloadAll == true) {
				sql = sql + " WHERE trunkID > 0";
			} else {
				sql = sql + " WHERE trunkLastModificationTime >= " + RepositoryManager.lastModifyTime ;
			}
			
			rs = stmt.executeQuery(sql);
			while (rs.next() == true){
				long trunkID = rs.getLong("trunkID");
				String trunkName = rs.getString("trunkName");
				long gatewayID = rs.getLong("trunkGwID");
				int sigGwID = rs.getInt("trunkSignalingID");
				String mediaIP = rs.getString("trunkMediaIP");

				// Rows with negative IDs are skipped; no map entry is added or removed for them.
				if (trunkID < 0){
					continue;
				}

				TrunkInfoDTO trunkInfo = trunkInfoByTrunkID.get(trunkID);
				if (trunkInfo == null){
					//new trunk: create the dto and register it in all maps
					trunkInfo = new TrunkInfoDTO(); 
							
					trunkInfoByTrunkID.put(trunkID,trunkInfo);
					// The gateway map holds one DTO per gateway, so a second trunk on the same
					// gateway replaces the first here.
					trunkInfoByGwID.put(gatewayID,trunkInfo);
					
					String key = gatewayID + ":" + sigGwID; //we are making key by this approach
					trunkByGwAndSipGwID.put(key,trunkInfo);
					
				} else {
					// This must run before the fields below are overwritten, because it builds the
					// old key from the DTO's current gatewayID and sipSwitchID.
					updateGwAndSipKeyMappings(trunkInfo, gatewayID, sigGwID);
				}

				trunkInfo.trunkID = trunkID;
				trunkInfo.trunkName = trunkName;
				trunkInfo.gatewayID = gatewayID;
				trunkInfo.sipSwitchID = sigGwID;
				trunkInfo.mediaIP = mediaIP;
			}
		} catch (Exception ex){
			logger.error("Error while loading trunk info from vbTrunkInfo", ex);
		} finally {
			try{
				if (rs != null) {
					rs.close();
				}
			} catch (Throwable e1){
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Throwable e1){
			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
				}
			} catch (Exception e2){				
			}
		}
	}

	//re-keys the gateway and gateway/signaling maps when the gateway or signaling ID of a trunk has changed
	private void updateGwAndSipKeyMappings(TrunkInfoDTO trunkInfo, long newGwID, int newSigGwID){
		boolean gwChanged = trunkInfo.gatewayID != newGwID;
		boolean sigChanged = trunkInfo.sipSwitchID != newSigGwID;
		if (gwChanged || sigChanged){
			String oldKey = trunkInfo.gatewayID + ":" + trunkInfo.sipSwitchID;
			// The two-argument remove drops the key only while it still maps to this DTO, so an
			// entry another trunk has since taken is left alone. Example: gateway 5, signaling 3
			// moving to signaling 4 removes "5:3", leaves the gateway map as it is and puts "5:4".
			trunkByGwAndSipGwID.remove(oldKey, trunkInfo);

			if (gwChanged){
				trunkInfoByGwID.remove(trunkInfo.gatewayID, trunkInfo);
				trunkInfoByGwID.put(newGwID,trunkInfo);
			}

			String newKey = newGwID + ":" + newSigGwID;
			trunkByGwAndSipGwID.put(newKey,trunkInfo);
		}
	}


	public synchronized TrunkInfoDTO getTrunkInfoByTrunkID(long trunkID) {
		return trunkInfoByTrunkID.get(trunkID);
	}

	public synchronized TrunkInfoDTO getTrunkInfoByGatewayID(long gatewayID) {
		return trunkInfoByGwID.get(gatewayID);
	}

	public synchronized TrunkInfoDTO getTrunkInfoByGwAndSipID(long gatewayID, long sipGatewayID)
	{
		// This builds the same key format as reload; for example, 5 and 3 give "5:3". The long
		// parameter prints the same digits as the stored int.
		String key = gatewayID + ":" + sipGatewayID;
		return trunkByGwAndSipGwID.get(key);
	}


	@Override
	public String getTableName() {
		return "vbTrunkInfo";
	}

	/**
	 * Returns a copy of the map, so callers can iterate it while a reload runs.
	 */
	public synchronized HashMap<Long, TrunkInfoDTO> getTrunkIPs() {
		// The copy is shallow: the DTOs inside are the same objects that reload keeps changing.
		return new HashMap<Long, TrunkInfoDTO>(trunkInfoByTrunkID);
	}
}
