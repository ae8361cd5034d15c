package com.intel.console.rest.model;

/**
 * The highest inlet temperature, together with the data center it belongs to.
 */
public class MaxInletTempData {
	private long maxTemperature;
	private String dcName;

	public long getMaxTemperature() {
		return maxTemperature;
	}

	public void setMaxTemperature(long maxTemperature) {
		this.maxTemperature = maxTemperature;
	}

	public String getDcName() {
		return dcName;
	}

	public void setDcName(String dcName) {
		this.dcName = dcName;
	}

}
