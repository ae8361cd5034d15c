/*
 * Pairs a device ID with an outlet number in a plain mutable holder; both default to 0.
 */
package com.intel.console.server.bean.dcModel;

public class DeviceOnOutlet {

	private int deviceId;
	private int outlet;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getOutlet() {
		return outlet;
	}

	public void setOutlet(int outlet) {
		this.outlet = outlet;
	}
}
