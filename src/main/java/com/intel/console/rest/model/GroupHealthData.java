/*
 * Summarises a group's health as counts of members that are unsupported, unknown, faulty or
 * normal, plus an array of per-component statistics. The counts are ints defaulting to 0 and are
 * not checked against each other or the array.
 */
package com.intel.console.rest.model;

public class GroupHealthData {

	private int unsupported;
	private int unknown;
	private int fault;
	private int normal;
	
	//Component Stat
	private ComponentHealthStat[] componentStat;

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

	/**
	 * The componentStat field is exposed under the property name components through this getter
	 * and setter pair.
	 */
	public ComponentHealthStat[] getComponents() {
		return componentStat;
	}

	public void setComponents(ComponentHealthStat[] components) {
		this.componentStat = components;
	}
	
}
