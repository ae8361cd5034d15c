// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class TelemetryData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String desc;
	private double value;

	public TelemetryData(String desc, double value) { this.desc = desc; this.value = value; }
	public String getDesc() { return desc; }
	public double getValue() { return value; }
}
