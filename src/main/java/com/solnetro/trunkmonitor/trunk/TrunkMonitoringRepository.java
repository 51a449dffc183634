/*
 * Caches vbTrunkMonitoring rows as TrunkMonitoringDTO objects keyed by trunk ID, and writes status
 * changes back to the table. Like TrunkInfoRepository, it is a lazily created singleton registered
 * with RepositoryManager. Its reload does a full or a delta load and updates DTOs in place, so
 * TrunkMonitorBase keeps working on the same objects. Reload sets only the configured fields;
 * trunkStatus, the counters and the times live in memory, so a reload never undoes a status the
 * monitor has set. All instance methods lock the instance.
 */
package com.solnetro.trunkmonitor.trunk;

import com.solnetro.db.manager.DatabaseManager;
import com.solnetro.db.repo.Repository;
import com.solnetro.db.repo.RepositoryManager;
import com.solnetro.trunkmonitor.sipgateway.AdditionalSignalingIPRepository;
import com.solnetro.trunkmonitor.sipgateway.SignalingInfoDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrunkMonitoringRepository  implements Repository{

    HashMap<Long, TrunkMonitoringDTO> trunkMonitoringDTOByTrunkID = null;
    static Logger logger = LoggerFactory.getLogger(TrunkMonitoringRepository.class);
    /**
     * volatile, so the unsynchronized check in getInstance sees a fully built instance.
     */
    static volatile TrunkMonitoringRepository instance = null;
    private TrunkMonitoringRepository(){
        trunkMonitoringDTOByTrunkID = new HashMap<Long, TrunkMonitoringDTO>();
        // The map stays empty until reload runs.
        RepositoryManager.getInstance().addRepository(this);
    }

    public static TrunkMonitoringRepository getInstance(){
        if(instance == null){
            createInstance();
        }
        return instance;
    }

    private synchronized static void createInstance(){
        if(instance == null){
            instance = new TrunkMonitoringRepository();
        }
    }


    public synchronized void reload(boolean reloadAll) {
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();

            String sql="select tmTrunkID,tmMonitoringType,tmMessageType,tmMonitoringInterval,tmFailureCount,"
                    + "tmLastResponseReceivedTime from vbTrunkMonitoring ";
            // A delta reload has no ID filter, so it also sees deleted rows with negated IDs; a
            // full reload skips them.
            if(reloadAll==false){
                sql=sql+" where  tmLastModificationTime>="+RepositoryManager.lastModifyTime;
            }else{
                sql= sql +" where tmTrunkID>0";
            }

            rs = stmt.executeQuery(sql);
            while (rs.next() == true) { 
                long trunkID = rs.getLong(1);
                // deleted rows carry the negated trunk id
                boolean isDeleted = false;
                if (trunkID <= 0) {
                    isDeleted = true;
                }
                // A deleted row's negated key is never found, because only positive IDs are
                // inserted, so the branch below removes the positive ID instead. Example: a row
                // with -42 removes trunk 42.
                TrunkMonitoringDTO trunkMonitoringDTO=trunkMonitoringDTOByTrunkID.get(trunkID);


                if(trunkMonitoringDTO == null){
                    if(isDeleted == true){
                        trunkMonitoringDTOByTrunkID.remove(-trunkID);
                        continue;
                    }
                    // New DTOs start with trunkStatus 0 (NOT_CHECKED) and with zero counters and
                    // times.
                    trunkMonitoringDTO = new TrunkMonitoringDTO();
                    trunkMonitoringDTO.trunkID = trunkID;
                    trunkMonitoringDTOByTrunkID.put(trunkMonitoringDTO.trunkID, trunkMonitoringDTO);                    
                }
                trunkMonitoringDTO.trunkID = trunkID;
                trunkMonitoringDTO.monitorType = rs.getInt(2);
                trunkMonitoringDTO.monitorMessageType = rs.getInt(3);
                // The table holds seconds; for example, 30 becomes 30000 ms.
                trunkMonitoringDTO.keepAliveSenderInValInMillis = rs.getInt(4) * 1000;
                trunkMonitoringDTO.failureCount = rs.getInt(5);
            }
        } catch (Exception ex) {
            logger.error("Error while loading vbTrunkMonitoring", ex);
        } finally {
            try{                
                // Per JDBC, closing the statement also closes its result set.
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

    public synchronized TrunkMonitoringDTO getTrunkMonitoringInfoByTrunkID(long trunkID){
        return trunkMonitoringDTOByTrunkID.get(trunkID);
    }

    /**
     * This writes only the table; callers set trunkStatus on the DTO themselves.
     */
    public synchronized void updateStatus(TrunkMonitoringDTO trunkMonitoringDTO,int status){
        Connection cn = null;
        Statement stmt = null;
        try {
            long currentTime = System.currentTimeMillis();
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            // Stamping tmLastModificationTime makes the row eligible for the next delta reload,
            // which leaves the in-memory status alone because reload does not read it.
            String sql="update vbTrunkMonitoring set tmMonitoringStatus=" + status +" ,tmLastModificationTime =" + currentTime;          
            if (status == TrunkMonitoringDTO.MONITORING_STATUS_LIVE) {
                // Only a live status records a reply time; down and not-checked keep the previous
                // one.
                sql = sql + " ,tmLastResponseReceivedTime=" + currentTime;
            }
            sql = sql + " where tmTrunkID=" + trunkMonitoringDTO.trunkID;
            stmt.executeUpdate(sql);
        } catch (Exception ex) {
            // Failures are logged and swallowed, so callers cannot tell whether the row was
            // written.
            logger.error("Error while updating trunk status ", ex);
        } finally {
            try{                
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
    
    /**
     * TrunkMonitorMain calls this at startup. It writes NOT_CHECKED to the table for each cached
     * trunk whose switch belongs to this POP, without changing the in-memory trunkStatus.
     */
    public synchronized void resetAllTrunkStatusForThisPop() {
        for (long key : trunkMonitoringDTOByTrunkID.keySet()) {
            try {
                TrunkMonitoringDTO monitorDTO = trunkMonitoringDTOByTrunkID.get(key);
                TrunkInfoDTO trunkDTO = TrunkInfoRepository.getInstance().getTrunkInfoByTrunkID(monitorDTO.trunkID);
                // A trunk keeps its stored status if TrunkInfoRepository does not know it, or if
                // its switch is unknown or in another POP.
                if (trunkDTO == null) {
                    continue;
                }
                long signalingID = trunkDTO.sipSwitchID;
                SignalingInfoDTO sigDTO = AdditionalSignalingIPRepository.getInstance().getSwitchInfoByID(signalingID);
                if (sigDTO != null) {
                    if (sigDTO.popID != AdditionalSignalingIPRepository.popID) {
                        continue;
                    }
                    updateStatus(monitorDTO, TrunkMonitoringDTO.MONITORING_STATUS_NOT_CHECKED);
                }
            } catch (Exception ee) {
                // Catching per trunk means one failure skips only that trunk.
                logger.error("Exception at resetting trunk status for trunk id {} ", key);
            }
        }
    }

    @Override
    public String getTableName() {
        return "vbTrunkMonitoring";
    }


}
