/*
 * Holds aggregates for one server model: a device count, the lowest idle power, the highest peak
 * power, and an energy total with the seconds it covers.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerModelData {
	private String model;
	private int deviceCount;
	private int lowestIdlePower;
	private int highestPeakPower;
	/**
	 * The energy and its covered duration are two separate longs. Nothing in this class combines
	 * them, and both start at 0.
	 */
	private long energyWattSecond;
	private long seconds;

	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public int getDeviceCount() {
		return deviceCount;
	}
	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}
	public int getLowestIdlePower() {
		return lowestIdlePower;
	}
	public void setLowestIdlePower(int lowestIdlePower) {
		this.lowestIdlePower = lowestIdlePower;
	}
	public int getHighestPeakPower() {
		return highestPeakPower;
	}
	public void setHighestPeakPower(int highestPeakPower) {
		this.highestPeakPower = highestPeakPower;
	}
	public long getEnergyWattSecond() {
		return energyWattSecond;
	}
	public void setEnergyWattSecond(long energyWattSecond) {
		this.energyWattSecond = energyWattSecond;
	}
	public long getSeconds() {
		return seconds;
	}
	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}
}
