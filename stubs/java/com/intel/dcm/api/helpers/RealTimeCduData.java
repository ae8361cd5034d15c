// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class RealTimeCduData implements Serializable {
	private static final long serialVersionUID = 1L;
	private PduSensorData[] temperatureSensorReading;
	private PduSensorData[] humiditySensorReading;
	private PduSensorData[] flowSensorReading;
	private PduSensorData[] pressureSensorReading;
	private PduSensorData[] pumpRpmSensorReading;
	private CommonStatusSensorData[] statusSensorReading;

	public RealTimeCduData(PduSensorData[] temperatureSensorReading, PduSensorData[] humiditySensorReading, PduSensorData[] flowSensorReading, PduSensorData[] pressureSensorReading, PduSensorData[] pumpRpmSensorReading, CommonStatusSensorData[] statusSensorReading) {
		this.temperatureSensorReading = temperatureSensorReading;
		this.humiditySensorReading = humiditySensorReading;
		this.flowSensorReading = flowSensorReading;
		this.pressureSensorReading = pressureSensorReading;
		this.pumpRpmSensorReading = pumpRpmSensorReading;
		this.statusSensorReading = statusSensorReading;
	}
	public PduSensorData[] getTemperatureSensorReading() { return temperatureSensorReading; }
	public PduSensorData[] getHumiditySensorReading() { return humiditySensorReading; }
	public PduSensorData[] getFlowSensorReading() { return flowSensorReading; }
	public PduSensorData[] getPressureSensorReading() { return pressureSensorReading; }
	public PduSensorData[] getPumpRpmSensorReading() { return pumpRpmSensorReading; }
	public CommonStatusSensorData[] getStatusSensorReading() { return statusSensorReading; }
}
