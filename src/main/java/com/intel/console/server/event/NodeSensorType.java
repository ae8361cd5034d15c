/*
 * Lists seven sensor kinds as bare constants with no data or behavior.
 */
package com.intel.console.server.event;

public enum NodeSensorType {
	cpuTemp, memTemp, iohTemp, pchTemp, outletTemp, cpuThermalMargin, memThermalMargin
}
