// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class SensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	private SensorRawData[] cpuTempSensorData;
	private SensorRawData[] cpuTempMarginSensorData;
	private SensorRawData[] memTempSensorData;
	private SensorRawData[] memTempMarginSensorData;
	private SensorRawData[] iohTempMarginSensorData;

	public SensorData(SensorRawData[] cpuTempSensorData, SensorRawData[] cpuTempMarginSensorData, SensorRawData[] memTempSensorData, SensorRawData[] memTempMarginSensorData, SensorRawData[] iohTempMarginSensorData) {
		this.cpuTempSensorData = cpuTempSensorData;
		this.cpuTempMarginSensorData = cpuTempMarginSensorData;
		this.memTempSensorData = memTempSensorData;
		this.memTempMarginSensorData = memTempMarginSensorData;
		this.iohTempMarginSensorData = iohTempMarginSensorData;
	}
	public SensorRawData[] getCpuTempSensorData() { return cpuTempSensorData; }
	public SensorRawData[] getCpuTempMarginSensorData() { return cpuTempMarginSensorData; }
	public SensorRawData[] getMemTempSensorData() { return memTempSensorData; }
	public SensorRawData[] getMemTempMarginSensorData() { return memTempMarginSensorData; }
	public SensorRawData[] getIohTempMarginSensorData() { return iohTempMarginSensorData; }
}
