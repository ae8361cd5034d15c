// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PduPhaseData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int load;
	private int voltage;

	public PduPhaseData(int load, int voltage) { this.load = load; this.voltage = voltage; }
	public int getLoad() { return load; }
	public int getVoltage() { return voltage; }
}
