/*
 * Media listen address, port and pop for one vbMediaInfo row.
 */
package com.solnetro.trunkmonitor.sipgateway;

import java.net.InetAddress;

public class MediaInfoDTO {
	public InetAddress mediaRequestListenIP;
	public int mediaInID;
	public int popID;
	public int mediaListenPort;
}
