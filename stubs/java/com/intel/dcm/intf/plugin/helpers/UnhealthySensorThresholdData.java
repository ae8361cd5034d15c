// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

import java.io.Serializable;

public class UnhealthySensorThresholdData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String sensorName;
	private double threshold;

	public UnhealthySensorThresholdData() {}
	public int getId() { return id; }
	public String getSensorName() { return sensorName; }
	public double getThreshold() { return threshold; }
	public void setId(int id) { this.id = id; }
	public void setSensorName(String sensorName) { this.sensorName = sensorName; }
	public void setThreshold(double threshold) { this.threshold = threshold; }
}
