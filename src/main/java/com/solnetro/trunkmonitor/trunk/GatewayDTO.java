package com.solnetro.trunkmonitor.trunk;

/**
 * One row of vbGateway: where a trunk's gateway is reached, and whether the billing side has
 * blocked its client.
 */
public class GatewayDTO {
	public long gwID; //vbGateway.gwID
	public String ip; //vbGateway.gwIP
	public int port; //vbGateway.gwPort
	public boolean clientBlocked; //vbGateway.gwClientBlocked
}
