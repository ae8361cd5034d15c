/*
 * Response bean for one rack in a telemetry view: its id, space, maxAirflow and the devices it
 * holds.
 */
package com.intel.console.server.bean.dcModel;

public class GetTelemetrylRackViewInfoResponse {
	private int id;
	private int space;
	private int maxAirflow;
	/**
	 * The array is stored and returned by reference, not copied, and stays null until set, so
	 * readers must handle null as well as an empty array.
	 */
	private TelemetryRackDeviceInfo[] devices;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSpace() {
		return space;
	}
	public void setSpace(int space) {
		this.space = space;
	}
	public int getMaxAirflow() {
		return maxAirflow;
	}
	public void setMaxAirflow(int maxAirflow) {
		this.maxAirflow = maxAirflow;
	}
	public TelemetryRackDeviceInfo[] getDevices() {
		return devices;
	}
	public void setDevices(TelemetryRackDeviceInfo[] devices) {
		this.devices = devices;
	}
}
