/*
 * Holds weight capacity, used and unused amounts as doubles that default to 0. The unused value is
 * stored on its own and is not derived from the other two here, so callers set it themselves.
 */
package com.intel.console.rest.model;

public class EntityWeightCapacityInfo {
	private double weightCapacity;
	private double weightUsed;
	private double weightUnused;

	public double getWeightCapacity() {
		return weightCapacity;
	}

	public void setWeightCapacity(double weightCapacity) {
		this.weightCapacity = weightCapacity;
	}

	public double getWeightUsed() {
		return weightUsed;
	}

	public void setWeightUsed(double weightUsed) {
		this.weightUsed = weightUsed;
	}

	public double getWeightUnused() {
		return weightUnused;
	}

	public void setWeightUnused(double weightUnused) {
		this.weightUnused = weightUnused;
	}
}
