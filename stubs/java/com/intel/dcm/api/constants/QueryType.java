// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum QueryType {
	AVG_INLET_TEMP,
	AVG_PWR,
	MAX_PWR,
	MIN_PWR,
	CPU_USED,
	MEMORY_USED,
	IO_USED,
	MAX_INLET_TEMP,
	MIN_INLET_TEMP,
	AVG_OUTLET_TEMP,
	AIRFLOW,
	CPU_UTIL,
	PDU_PWR,
	HUMIDITY,
	INS_PWR,
	DISK_IO;
}
