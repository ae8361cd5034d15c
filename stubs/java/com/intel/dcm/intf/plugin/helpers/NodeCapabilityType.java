// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
	POWER("Power monitoring"),
	INSTANT_POWER("Instant power monitoring"),
	MONITORING_NODE_CPU_UTIL("CPU utilization monitoring"),
	DYNAMIC_CUPS_DATA("CUPS monitoring"),
	CONTROL_POWER_LIMIT("Power control"),
	MONITORING_HEALTH_CAPABILITY("Health monitoring"),
	MONITORING_INVENTORY_CAPABILITY("Inventory information monitoring"),
	MONITORING_TELEMETRY_CAPABILITY("CPU telemetry"),
	REALTIME_SMART_MONITORING("REALTIME_SMART_MONITORING"),
	POWER_ON("POWER_ON"),
	SOFT_POWER_OFF("SOFT_POWER_OFF"),
	HARD_POWER_OFF("HARD_POWER_OFF"),
	FIRMWARE_PROVISIONING("FIRMWARE_PROVISIONING"),
	REDFISH_FIRMWARE_PROVISIONING("REDFISH_FIRMWARE_PROVISIONING"),
	REDFISH_MOUNT_ISO("REDFISH_MOUNT_ISO"),
	SSO_CAPABILITY("SSO_CAPABILITY"),
	SEL_LOG_CAPABILITY("SEL_LOG_CAPABILITY"),
	POWER_ESTIMATION("POWER_ESTIMATION"),
	MONITORING_NODE_DISK_IO("MONITORING_NODE_DISK_IO"),
	CPU_POWER("CPU_POWER"),
	MEM_POWER("MEM_POWER"),
	MIC_POWER("MIC_POWER");
	private final String description;
	NodeCapabilityType(String description) { this.description = description; }
	public String getDescription() { return description; }
}
