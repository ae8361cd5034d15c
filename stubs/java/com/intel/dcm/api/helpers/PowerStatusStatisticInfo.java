// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PowerStatusStatisticInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int onCount;
	private int offCount;
	private int unknownCount;

	public PowerStatusStatisticInfo(int onCount, int offCount, int unknownCount) { this.onCount = onCount; this.offCount = offCount; this.unknownCount = unknownCount; }
	public int getOnCount() { return onCount; }
	public int getOffCount() { return offCount; }
	public int getUnknownCount() { return unknownCount; }
}
