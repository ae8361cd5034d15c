// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum PredefinedEventType {
	SERVER_COMPONENT_HIGH_TEMPERATURE, DEVICE_COMPONENT_FAULT, EVENT_EVALUATION_FAILURE, ASSET_CHANGED, COOLING_ANOMALY, SNMP_EVENT;
	public int get_value() { return ordinal(); }
}
