/*
 * Groups the measurement records for one id into two arrays, devices and blades. Each record holds
 * per-entity power, temperature and status.
 */
package com.intel.console.server.bean.dataAccess;

public class RackDeviceMeasurementData {
	private int id;
	private EntityMeasurementData[] devices;
	private EntityMeasurementData[] blades;

	/**
	 * Leaves the id at 0 and both arrays null until setters run. The other constructor stores the
	 * given arrays by reference.
	 */
	public RackDeviceMeasurementData() {
	}
	public RackDeviceMeasurementData(int id, EntityMeasurementData[] devices, EntityMeasurementData[] blades) {
		this.id = id;
		this.devices = devices;
		this.blades = blades;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public EntityMeasurementData[] getDevices() {
		return devices;
	}
	public void setDevices(EntityMeasurementData[] devices) {
		this.devices = devices;
	}
	public EntityMeasurementData[] getBlades() {
		return blades;
	}
	public void setBlades(EntityMeasurementData[] blades) {
		this.blades = blades;
	}
}
