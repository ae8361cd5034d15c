// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class GroupUtilization implements Serializable {
	private static final long serialVersionUID = 1L;
	private long powerCapacity;
	private long powerUsed;
	private long spaceCapacity;
	private double spaceUsed;

	public GroupUtilization(long powerCapacity, long powerUsed, long spaceCapacity, double spaceUsed) {
		this.powerCapacity = powerCapacity;
		this.powerUsed = powerUsed;
		this.spaceCapacity = spaceCapacity;
		this.spaceUsed = spaceUsed;
	}
	public long getPowerCapacity() { return powerCapacity; }
	public long getPowerUsed() { return powerUsed; }
	public long getSpaceCapacity() { return spaceCapacity; }
	public double getSpaceUsed() { return spaceUsed; }
}
