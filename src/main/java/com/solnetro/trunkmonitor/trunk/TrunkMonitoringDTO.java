/*
 * Holds the monitoring settings and live state for one trunk. The settings come from
 * vbTrunkMonitoring, while TrunkMonitorBase keeps and changes the status and counters in memory.
 */
package com.solnetro.trunkmonitor.trunk;

public class TrunkMonitoringDTO {
    public final static int MONITORING_TYPE_NONE = -1;
    public final static int MONITORING_TYPE_PING = 1;
    public final static int MONITORING_TYPE_HEARTBEAT = -2;
    
    public final static int MONITORING_MESSAGE_TYPE_OPTION = 1;
    public final static int MONITORING_MESSAGE_TYPE_UPDATE = 2;
    
    public final static int MONITORING_STATUS_NOT_CHECKED = 0;
    public final static int MONITORING_STATUS_LIVE = 1;
    public final static int MONITORING_STATUS_DOWN = 2;
    
    public long trunkID;
    public int monitorType; 
    public int monitorMessageType; 
    public int keepAliveSenderInValInMillis; 
    public int failureCount; 
    public int trunkStatus; 

    /**
     * Counts the pings sent since the last reply or since the trunk last went down.
     */
    public int requestCountWithoutResponse;
    /**
     * A value of zero means the first polling pass pings at once.
     */
    public long lastRequestTime = 0;
    public long responseReceivedTime = 0;
}
