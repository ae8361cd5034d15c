/*
 * Power breakdown of a system: per-component readings, computed and non-computed power, an
 * estimated ITUE value and a flag saying whether power statistics exist.
 */
package com.intel.console.server.bean.dataAccess;

public class ComponentPowerData {
	private ComponentPower[] powerDatas;
	/**
	 * Each total is set on its own, so nothing here derives one value from another or checks that
	 * the parts add up.
	 */
	private double estimatedITUE;
	private double computedPower;
	private double noncomputedPower;
	private boolean hasPowerStat;

	public ComponentPower[] getPowerDatas() {
		return powerDatas;
	}
	public void setPowerDatas(ComponentPower[] powerDatas) {
		this.powerDatas = powerDatas;
	}
	public double getEstimatedITUE() {
		return estimatedITUE;
	}
	public void setEstimatedITUE(double estimatedITUE) {
		this.estimatedITUE = estimatedITUE;
	}
	public double getComputedPower() {
		return computedPower;
	}
	public void setComputedPower(double computedPower) {
		this.computedPower = computedPower;
	}
	public double getNoncomputedPower() {
		return noncomputedPower;
	}
	public void setNoncomputedPower(double noncomputedPower) {
		this.noncomputedPower = noncomputedPower;
	}
	public boolean isHasPowerStat() {
		return hasPowerStat;
	}
	public void setHasPowerStat(boolean hasPowerStat) {
		this.hasPowerStat = hasPowerStat;
	}
}
