/*
 * Drives trunk health checks. monitorTrunks walks a snapshot of all trunks, skips trunks that are
 * unmonitored, invalid, blocked, on an unknown or disabled switch, or in another POP, and pings
 * each trunk whose keep-alive interval has elapsed. Each unanswered ping raises a counter on the
 * shared TrunkMonitoringDTO; once the counter passes the allowed failure count, the trunk goes
 * down and the alert listener hears of the transition. handleTrunkHeartBeatResponse maps a reply's
 * addresses to a trunk through the validator, clears the counter and marks the trunk live. Both
 * entry points lock the monitor, so polling and replies never change the counters at the same
 * time.
 */
package com.solnetro.trunkmonitor.trunk;

import com.solnetro.trunkmonitor.sipgateway.AdditionalSignalingIPRepository;
import com.solnetro.trunkmonitor.sipgateway.SignalingInfoDTO;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrunkMonitorBase {
	private final static Logger logger = LoggerFactory.getLogger(TrunkMonitorBase.class);
	private final TrunkMessageSender messageSender;
	private final TrunkAlertListener alertListener;
	private final TrunkValidator trunkValidator;
	
	/**
	 * The three collaborators are fixed for the monitor's life. TrunkMonitorMain passes the SIP
	 * signaling manager as the sender and the gateway repository as the validator.
	 */
	public TrunkMonitorBase(TrunkMessageSender messageSender, TrunkAlertListener alertListener, TrunkValidator trunkValidator){
		this.messageSender = messageSender;
		this.alertListener = alertListener;
		this.trunkValidator = trunkValidator;
	}
	
	public synchronized void monitorTrunks() {
        try {
            // This works on a copy, so a concurrent TrunkInfoRepository reload cannot disturb the
            // iteration.
            HashMap<Long, TrunkInfoDTO> allTrunkMap = TrunkInfoRepository.getInstance().getTrunkIPs();
            if (allTrunkMap == null || true == allTrunkMap.isEmpty()) {
                return ;
            }

            // One timestamp serves the whole pass, so every trunk in it is compared against the
            // same time.
            long currentTime = System.currentTimeMillis();
            Iterator<Long> iter = allTrunkMap.keySet().iterator();
            while (iter.hasNext()) {
                long trunkID = iter.next();
                TrunkInfoDTO trunkInfo = allTrunkMap.get(trunkID);

                TrunkMonitoringDTO trunkMonitoringDTO = TrunkMonitoringRepository.getInstance()
                        .getTrunkMonitoringInfoByTrunkID(trunkID);
                
                // Trunks with no monitoring row, or with monitoring turned off, are ignored with
                // no status change.
                if (trunkMonitoringDTO == null || trunkMonitoringDTO.monitorType == TrunkMonitoringDTO.MONITORING_TYPE_NONE) {
                    logger.debug("trunk monitoring setting is null or monitoring type is none");
                    continue;
                }

                if (trunkValidator.isGatewayValid(trunkInfo.gatewayID) == false) {
                    logger.debug("did  not found gateway for id  {}", trunkInfo.gatewayID);
                    continue;
                }

                // A blocked client marks the trunk down without calling the alert listener.
                if(trunkValidator.isClientBlockedForGateway(trunkInfo.gatewayID) == true){
                    logger.warn("not sending option as client  is blocked for gateway id {}", trunkInfo.gatewayID);
                    setTrunkStatusDown(trunkMonitoringDTO);
                    continue;
                }

                SignalingInfoDTO signalingInfo = AdditionalSignalingIPRepository.getInstance().getSwitchInfoByID(trunkInfo.sipSwitchID);
                
                if (signalingInfo == null) {
                    logger.warn("signaling info is null for sip gateway id {}", trunkInfo.sipSwitchID);
                    setTrunkStatusDown(trunkMonitoringDTO);
                    continue;
                }
                
                // A disabled switch forces only a live trunk down; a trunk that is not live goes
                // on to the remaining checks.
                if (signalingInfo.status == SignalingInfoDTO.STATUS_DISABLED &&
                    trunkMonitoringDTO.trunkStatus == TrunkMonitoringDTO.MONITORING_STATUS_LIVE) {
                    setTrunkStatusDown(trunkMonitoringDTO);
                    continue;
                }

                // Trunks on switches of another POP are skipped with no status change, since this
                // process serves only the POP ID set at startup.
                if (signalingInfo.popID != AdditionalSignalingIPRepository.popID) {
                    logger.debug("not sending heart beat as trunk id's {} pop id {} is different than switch pop id {}",
                            new Object[]{trunkMonitoringDTO.trunkID, signalingInfo.popID,
                            AdditionalSignalingIPRepository.popID});
                    continue;
                }

                // Example: with an interval of 30000 ms and the last request at 100000, a check at
                // 120000 sees 130000 still ahead and sends no ping; from 130000 on, the ping is
                // sent. lastRequestTime starts at 0, so a trunk's first check pings at once.
                if ((trunkMonitoringDTO.lastRequestTime + trunkMonitoringDTO.keepAliveSenderInValInMillis) > currentTime) {
                    logger.debug("not sending monitoring message as last request sent time {} and current time {} not timed out for trunk id {} interval {}  ",
                            new Object[]{trunkMonitoringDTO.lastRequestTime, currentTime,
                            trunkMonitoringDTO.trunkID, trunkMonitoringDTO.keepAliveSenderInValInMillis});
                    continue;
                }
                
                messageSender.sendPingRequest(signalingInfo, trunkInfo.gatewayID, trunkMonitoringDTO.monitorMessageType, trunkMonitoringDTO);
                // A reply handled on another thread waits for the monitor lock, so its counter
                // reset comes after this increment.
                trunkMonitoringDTO.lastRequestTime = currentTime;
                trunkMonitoringDTO.requestCountWithoutResponse++;
                // Example: with failureCount 3, the trunk goes down on the fourth unanswered ping,
                // when the counter reaches 4; setTrunkStatusDown then resets the counter to 0.
                if (trunkMonitoringDTO.requestCountWithoutResponse > trunkMonitoringDTO.failureCount) {
                    logger.debug("without response count is:{} and allowed failure count is :{}",
                            trunkMonitoringDTO.requestCountWithoutResponse, trunkMonitoringDTO.failureCount);
                    int oldStatus = trunkMonitoringDTO.trunkStatus;
                    setTrunkStatusDown(trunkMonitoringDTO);
                    // Comparing with the status before the call raises an alert only on a real
                    // transition, because setTrunkStatusDown does nothing for a trunk already
                    // down.
                    if (oldStatus != trunkMonitoringDTO.trunkStatus) {
                        logger.debug("sending trunk down alert");
                        alertListener.onTrunkDown(trunkMonitoringDTO, trunkInfo.gatewayID);
                    } else {
                        logger.debug("not sending down alert as its already down");
                    }
                }
            }
        } catch (Exception ee) {
            // Any exception ends the whole pass, and the remaining trunks wait for the next
            // scheduled run.
            logger.error("Exception at getting ip info and to send option request ", ee);
        }
    }
	
	public synchronized void handleTrunkHeartBeatResponse(String receivedFromIP, int receivedFromPort, 
			String switchSignalingIP, int switchPort) {
		// The validator resolves the reply's source and switch addresses to a trunk; replies from
		// unknown addresses are only logged.
		TrunkInfoDTO trunkInfo = trunkValidator.getTrunkInfo(receivedFromIP, receivedFromPort, 
				switchSignalingIP, switchPort);
		if (trunkInfo ==null){
			logger.debug("could not found trunk info  for IP and port {}:{} to ip {}:{}",
					new Object[]{receivedFromIP, receivedFromPort, switchSignalingIP, switchPort});
			return;
		}
		setTrunkStatusLive(trunkInfo);
	}	
	
	private void setTrunkStatusDown(TrunkMonitoringDTO monitor){
        // Returning early keeps repeated down marks from rewriting the database row.
        if(monitor.trunkStatus == TrunkMonitoringDTO.MONITORING_STATUS_DOWN){
            return;
        }
        monitor.requestCountWithoutResponse = 0;
        // The row is written before the in-memory status changes. updateStatus only logs a failed
        // write, so the field is set either way.
        TrunkMonitoringRepository.getInstance().updateStatus(monitor, TrunkMonitoringDTO.MONITORING_STATUS_DOWN);
        monitor.trunkStatus = TrunkMonitoringDTO.MONITORING_STATUS_DOWN;        
    }

    private void setTrunkStatusLive(TrunkInfoDTO trunkInfo) {
        TrunkMonitoringDTO trunkMonitoringInfo = TrunkMonitoringRepository.getInstance().getTrunkMonitoringInfoByTrunkID(trunkInfo.trunkID);
        if (trunkMonitoringInfo == null) {
            return;
        }

        if (trunkMonitoringInfo.monitorType == TrunkMonitoringDTO.MONITORING_TYPE_NONE) {
            return;
        }

        // Replies count only for trunks monitored with OPTION or UPDATE messages; other trunks get
        // no status change and no new response time.
        if (TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_OPTION != trunkMonitoringInfo.monitorMessageType
                && TrunkMonitoringDTO.MONITORING_MESSAGE_TYPE_UPDATE != trunkMonitoringInfo.monitorMessageType) {
            return;
        }

        int oldStatus = trunkMonitoringInfo.trunkStatus;
        trunkMonitoringInfo.requestCountWithoutResponse = 0;
        trunkMonitoringInfo.trunkStatus = TrunkMonitoringDTO.MONITORING_STATUS_LIVE;
        long currentTime = System.currentTimeMillis();
        // The row is rewritten on a change to live, or when the previous reply is older than one
        // interval. Example: with an interval of 30000 and the last reply at 100000, a reply at
        // 125000 writes nothing, while one at 131000 refreshes the row.
        if (oldStatus != trunkMonitoringInfo.trunkStatus ||
                (currentTime - trunkMonitoringInfo.responseReceivedTime) > trunkMonitoringInfo.keepAliveSenderInValInMillis) {
            TrunkMonitoringRepository.getInstance().updateStatus(trunkMonitoringInfo, TrunkMonitoringDTO.MONITORING_STATUS_LIVE);
            if (oldStatus != trunkMonitoringInfo.trunkStatus) {
                logger.debug("sending trunk up alert  live as old status is {} and new status is {}",
                        oldStatus, trunkMonitoringInfo.trunkStatus);
                // This fires on a change from down or not-checked to live.
                alertListener.onTrunkUp(trunkMonitoringInfo, trunkInfo.gatewayID);
            }
        }
        // This is updated on every accepted reply, whether or not the row was written.
        trunkMonitoringInfo.responseReceivedTime = currentTime;
    }	
}
