// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class TemperatureHealthSensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sensorName;
	private String componentName;
	private double reading;
	private String status;

	public TemperatureHealthSensorData(String sensorName, String componentName, double reading, String status) {
		this.sensorName = sensorName;
		this.componentName = componentName;
		this.reading = reading;
		this.status = status;
	}
	public String getSensorName() { return sensorName; }
	public String getComponentName() { return componentName; }
	public double getReading() { return reading; }
	public String getStatus() { return status; }
}
