/*
 * Pop identity and name, plus fields this package never fills in.
 */
package com.solnetro.trunkmonitor.sipgateway;

public class POPInfo {
	public int popID;
	public String popName;
	public String activeCallSenderIP;
	public int activeCallSenderPort;
}
