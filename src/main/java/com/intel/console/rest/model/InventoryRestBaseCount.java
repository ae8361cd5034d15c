/*
 * Supplies the total and supported device counts that InventoryRestData and
 * InventoryRestDeviceData inherit. The counts are ints defaulting to 0 and are not checked against
 * each other.
 */
package com.intel.console.rest.model;

public class InventoryRestBaseCount {
	private int totalDeviceCount;
	private int supportedDeviceCount;

	public int getSupportedDeviceCount() {
		return supportedDeviceCount;
	}

	public void setSupportedDeviceCount(int supportedDeviceCount) {
		this.supportedDeviceCount = supportedDeviceCount;
	}

	public int getTotalDeviceCount() {
		return totalDeviceCount;
	}

	public void setTotalDeviceCount(int totalDeviceCount) {
		this.totalDeviceCount = totalDeviceCount;
	}
}
