/*
 * A count tied to a component name; the only constructor sets both, and setters can change them
 * later.
 */
package com.intel.console.rest.model;

public class ComponentHealthStat {
	private String component;
	private int number;

	public ComponentHealthStat(String component, int number) {
		this.component = component;
		this.number = number;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
