/*
 * Carries space, power and weight figures for a report, each as a capacity, an amount used and a
 * utilization. Nothing here derives utilization from the other two. Callers set all three
 * separately, so they agree only if the caller keeps them in step. Space capacity, power capacity
 * and power used are whole numbers; space used and all weight values are doubles.
 */
package com.intel.console.server.report.mgmt.bean;

public class ReportGroupUtilization {


	/**
	 * Whole-number capacity, while the matching spaceUsed below is a double.
	 */
	private long spaceCapacity;

	private double spaceUsed;

	private double spaceUtilization;

	private long powerCapacity;

	private long powerUsed;

	private double powerUtilization;
	
	private double weightCapacity;

	private double weightUsed;

	private double weightUtilization;

	public long getSpaceCapacity() {
		return spaceCapacity;
	}

	public void setSpaceCapacity(long spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}

	public double getSpaceUsed() {
		return spaceUsed;
	}

	public void setSpaceUsed(double spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

	public double getSpaceUtilization() {
		return spaceUtilization;
	}

	public void setSpaceUtilization(double spaceUtilization) {
		this.spaceUtilization = spaceUtilization;
	}

	public long getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public long getPowerUsed() {
		return powerUsed;
	}

	public void setPowerUsed(long powerUsed) {
		this.powerUsed = powerUsed;
	}

	public double getPowerUtilization() {
		return powerUtilization;
	}

	public void setPowerUtilization(double powerUtilization) {
		this.powerUtilization = powerUtilization;
	}
	public double getWeightCapacity() {
		return weightCapacity;
	}

	public void setWeightCapacity(double weightCapacity) {
		this.weightCapacity = weightCapacity;
	}

	public double getWeightUsed() {
		return weightUsed;
	}

	public void setWeightUsed(double weightUsed) {
		this.weightUsed = weightUsed;
	}

	public double getWeightUtilization() {
		return weightUtilization;
	}

	public void setWeightUtilization(double weightUtilization) {
		this.weightUtilization = weightUtilization;
	}

}
