// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Map;

public class CPUTelemetry implements Serializable {
	private static final long serialVersionUID = 1L;
	private int cpuIndex;
	private String cpuBrand;
	private Map<String, String> telemetryList;

	public CPUTelemetry(int cpuIndex, String cpuBrand, Map<String, String> telemetryList) { this.cpuIndex = cpuIndex; this.cpuBrand = cpuBrand; this.telemetryList = telemetryList; }
	public int getCpuIndex() { return cpuIndex; }
	public String getCpuBrand() { return cpuBrand; }
	public Map<String, String> getTelemetryList() { return telemetryList; }
}
