/*
 * Outcome of a provisioning task for one device: the device id with a status string and a message;
 * deviceId reads 0 until set.
 */
package com.intel.console.rest.model;

public class ProvisioningTaskResult {
	private int deviceId;
	private String status;
	private String message;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
