// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PredictiveFanFailureSensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sensorName;
	private int value;

	public PredictiveFanFailureSensorData(String sensorName, int value) { this.sensorName = sensorName; this.value = value; }
	public String getSensorName() { return sensorName; }
	public int getValue() { return value; }
}
