package com.solnetro.trunkmonitor.trunk;

import com.solnetro.db.manager.DatabaseManager;
import com.solnetro.db.repo.Repository;
import com.solnetro.db.repo.RepositoryManager;
import com.solnetro.trunkmonitor.sipgateway.AdditionalSignalingIPRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of vbGateway keyed by gateway id and by ip:port. It validates trunks for TrunkMonitorBase
 * and gives the SIP sender the address of a gateway.
 */
public class GatewayRepository implements Repository, TrunkValidator {
	static Logger logger = LoggerFactory.getLogger(GatewayRepository.class);
	static volatile GatewayRepository instance = null;

	HashMap<Long, GatewayDTO> gatewayByID = null;

	//key: "gwIP:gwPort", value: gwID
	HashMap<String, Long> gatewayIDByIPAndPort = null;

	private GatewayRepository() {
		gatewayByID = new HashMap<>();
		gatewayIDByIPAndPort = new HashMap<>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static GatewayRepository getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private synchronized static void createInstance() {
		if (instance == null) {
			instance = new GatewayRepository();
		}
	}

	/**
	 * With reloadAll, every row with a positive id is read. Otherwise only rows modified at or
	 * after RepositoryManager.lastModifyTime, where a negated id removes the gateway.
	 */
	public synchronized void reload(boolean reloadAll) {
		Connection cn = null;
		PreparedStatement ps = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			String sql = "select gwID, gwIP, gwPort, gwClientBlocked from vbGateway";
			if (reloadAll) {
				ps = cn.prepareStatement(sql + " where gwID > 0");
			} else {
				ps = cn.prepareStatement(sql + " where gwLastModificationTime >= ?");
				ps.setLong(1, RepositoryManager.lastModifyTime);
			}

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long gwID = rs.getLong(1);
				GatewayDTO gateway = gatewayByID.remove(Math.abs(gwID));
				if (gateway != null) {
					gatewayIDByIPAndPort.remove(gateway.ip + ":" + gateway.port);
				}
				if (gwID < 0) {
					continue;
				}
				if (gateway == null) {
					gateway = new GatewayDTO();
				}
				gateway.gwID = gwID;
				gateway.ip = rs.getString(2);
				gateway.port = rs.getInt(3);
				gateway.clientBlocked = rs.getInt(4) != 0;
				gatewayByID.put(gwID, gateway);
				gatewayIDByIPAndPort.put(gateway.ip + ":" + gateway.port, gwID);
			}
		} catch (Exception ex) {
			logger.error("Error while loading gateways from vbGateway", ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Throwable e1) {
			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
				}
			} catch (Exception e2) {
			}
		}
	}

	public synchronized GatewayDTO getGatewayByID(long gatewayID) {
		return gatewayByID.get(gatewayID);
	}

	@Override
	public synchronized boolean isGatewayValid(long gatewayID) {
		return gatewayByID.containsKey(gatewayID);
	}

	@Override
	public synchronized boolean isClientBlockedForGateway(long gatewayID) {
		GatewayDTO gateway = gatewayByID.get(gatewayID);
		return gateway != null && gateway.clientBlocked;
	}

	/**
	 * The trunk of the gateway that sent the response from receivedFromIP:receivedFromPort and of
	 * the signaling entry that read it, or null where either is unknown.
	 */
	@Override
	public synchronized TrunkInfoDTO getTrunkInfo(String receivedFromIP, int receivedFromPort, String switchSignalingIP,
			int switchPort) {
		Long gwID = gatewayIDByIPAndPort.get(receivedFromIP + ":" + receivedFromPort);
		long sipGatewayID = AdditionalSignalingIPRepository.getInstance().getSIPGatewayID(switchSignalingIP, switchPort,
				(int) AdditionalSignalingIPRepository.popID);
		if (gwID == null || sipGatewayID == -1) {
			return null;
		}
		return TrunkInfoRepository.getInstance().getTrunkInfoByGwAndSipID(gwID, sipGatewayID);
	}

	@Override
	public String getTableName() {
		return "vbGateway";
	}
}
