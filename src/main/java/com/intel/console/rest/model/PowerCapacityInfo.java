/*
 * Holds power capacity and power used as Long objects that start at -1 rather than null; either
 * can still become null through its setter.
 */
package com.intel.console.rest.model;

public class PowerCapacityInfo {
	private Long powerCapacity = -1L;
	private Long powerUsed = -1L;

	public Long getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(Long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public Long getPowerUsed() {
		return powerUsed;
	}

	public void setPowerUsed(Long powerUsed) {
		this.powerUsed = powerUsed;
	}

}
