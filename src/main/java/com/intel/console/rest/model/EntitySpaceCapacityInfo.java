/*
 * Holds a space capacity as a whole long and the space used as a double, so usage may be
 * fractional; both start at 0.
 */
package com.intel.console.rest.model;

public class EntitySpaceCapacityInfo {
	private long spaceCapacity;
	private double spaceUsed;

	public long getSpaceCapacity() {
		return spaceCapacity;
	}

	public void setSpaceCapacity(long spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}

	public double getSpaceUsed() {
		return spaceUsed;
	}

	public void setSpaceUsed(double spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

}
