// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum CustomEventType {
	IT_EQPMNT_PWR,
	MAX_AVG_PWR,
	MAX_PWR,
	MIN_AVG_PWR,
	MIN_PWR,
	TOTAL_AVG_PWR,
	TOTAL_AVG_PWR_CAP,
	TOTAL_MAX_PWR,
	TOTAL_MIN_PWR,
	AVG_PWR,
	MAX_INLET_TEMP,
	MIN_INLET_TEMP,
	AVG_INLET_TEMP,
	HUMIDITY,
	PORT_UTILIZATION,
	CPU_TEMP,
	MEM_TEMP,
	PCH_TEMP,
	IOH_TEMP,
	OUTLET_TEMP,
	CPU_TEMP_MARGIN,
	MEM_TEMP_MARGIN;
	public int getValue() { return ordinal(); }
}
