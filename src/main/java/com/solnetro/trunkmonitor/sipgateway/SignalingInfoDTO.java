/*
 * One signaling endpoint. status holds the configured state (1 active, 2 disabled), and liveStatus
 * holds a separate runtime state that updateStatus stores.
 */
package com.solnetro.trunkmonitor.sipgateway;

public class SignalingInfoDTO {
	public static final int LIVE_STATUS_NOT_CHECKED = 0;
	public static final int LIVE_STATUS_ACTIVE = 1;
	public static final int LIVE_STATUS_FAILED = 2;

	public String ip;
	public int port;
	public int popID;
	public long id;
	public int status;
	public int liveStatus;

	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_DISABLED = 2;

	public String publicIP;

}
