// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PowerUtilizationData implements Serializable {
	private static final long serialVersionUID = 1L;
	private long power;
	private double[] utilizationData;

	public PowerUtilizationData() {}
	public long getPower() { return power; }
	public double[] getUtilizationData() { return utilizationData; }
	public void setPower(long power) { this.power = power; }
	public void setUtilizationData(double[] utilizationData) { this.utilizationData = utilizationData; }
}
