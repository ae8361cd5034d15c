// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum GlobalProperty {
	ENABLE_CPU_TELEMETRY_MONITORING, NODE_THERMAL_SAMPLING_FREQUENCY, NODE_THERMAL_MEASUREMENT_GRANULARITY,
	ENABLE_SENSOR_MONITORING, DISCONNECTED_HOURS, ASSET_CHANGE_WHEN_POWER_OFF, NODE_POWER_MEASUREMENT_GRANULARITY;
}
