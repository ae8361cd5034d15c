// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

import java.io.Serializable;

public class GenericSensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sensorName;
	private double sensorReading;
	private String unit;
	private boolean analog;
	private boolean stateUnavailable;
	private int status;

	public GenericSensorData() {}
	public String getSensorName() { return sensorName; }
	public double getSensorReading() { return sensorReading; }
	public String getUnit() { return unit; }
	public boolean isAnalog() { return analog; }
	public boolean isStateUnavailable() { return stateUnavailable; }
	public int getStatus() { return status; }
	public void setSensorName(String sensorName) { this.sensorName = sensorName; }
	public void setSensorReading(double sensorReading) { this.sensorReading = sensorReading; }
	public void setUnit(String unit) { this.unit = unit; }
	public void setAnalog(boolean analog) { this.analog = analog; }
	public void setStateUnavailable(boolean stateUnavailable) { this.stateUnavailable = stateUnavailable; }
}
