/*
 * Four int counters for unsupported, unknown, fault and normal, each 0 until set one by one; the
 * class keeps no total and does not check that the counts add up to anything.
 */
package com.intel.console.rest.model;

public class DeviceHealthStatistics {
	private int unsupported;
	private int unknown;
	private int fault;
	private int normal;

	public int getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(int unsupported) {
		this.unsupported = unsupported;
	}

	public int getUnknown() {
		return unknown;
	}

	public void setUnknown(int unknown) {
		this.unknown = unknown;
	}

	public int getFault() {
		return fault;
	}

	public void setFault(int fault) {
		this.fault = fault;
	}

	public int getNormal() {
		return normal;
	}

	public void setNormal(int normal) {
		this.normal = normal;
	}
}
