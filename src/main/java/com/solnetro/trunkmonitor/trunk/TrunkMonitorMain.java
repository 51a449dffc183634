package com.solnetro.trunkmonitor.trunk;

public class TrunkMonitorMain {
	/**
	 * Empty. Running this class starts nothing.
	 */
	public static void main(String[] args) {
	}
}
