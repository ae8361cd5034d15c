/*
 * Holds a power capacity and the power used against it as primitive longs, so both read 0 until
 * set.
 */
package com.intel.console.rest.model;

public class EntityPowerCapacityInfo {
	private long powerCapacity;
	private long powerUsed;

	public long getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public long getPowerUsed() {
		return powerUsed;
	}

	public void setPowerUsed(long powerUsed) {
		this.powerUsed = powerUsed;
	}

}
