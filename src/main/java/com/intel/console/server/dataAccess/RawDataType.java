package com.intel.console.server.dataAccess;

/**
 * This enum represents the different types of raw data used when producing csv
 * dump files.
 */
enum RawDataType
{
    // metric
    IT_EQPMNT_PWR,
    // node power monitoring
    MAX_PWR, 
    MIN_PWR, 
    // node CUPS monitoring
    CPU_USED, 
    MEMORY_USED, 
    IO_USED, 
    // all nodes
    MAX_INLET_TEMP, 
    AVG_INLET_TEMP, 
    MIN_INLET_TEMP,
    CPU_UTIL, 
    AVG_OUTLET_TEMP, 
    AIRFLOW,
    // pdu
    PDU_PWR,
	/**
	 * Humidity comes from a PDU, like PDU_PWR.
	 */
	HUMIDITY
}
