/*
 * Gathers a peak power figure with the top power entries for servers and for chassis. PeakPower
 * starts at -1 rather than 0, and its capitalised field name is hidden behind getPeakPower and
 * setPeakPower. Both arrays stay null until set.
 */
package com.intel.console.rest.model;

public class PowerDataSummary {
	private int PeakPower = -1;
	private TopPowerData[] topServerPowerDatas;
	private TopPowerData[] topChassisPowerDatas;

	public int getPeakPower() {
		return PeakPower;
	}

	public void setPeakPower(int peakPower) {
		PeakPower = peakPower;
	}

	public TopPowerData[] getTopServerPowerDatas() {
		return topServerPowerDatas;
	}

	public void setTopServerPowerDatas(TopPowerData[] topServerPowerDatas) {
		this.topServerPowerDatas = topServerPowerDatas;
	}

	public TopPowerData[] getTopChassisPowerDatas() {
		return topChassisPowerDatas;
	}

	public void setTopChassisPowerDatas(TopPowerData[] topChassisPowerDatas) {
		this.topChassisPowerDatas = topChassisPowerDatas;
	}

}
