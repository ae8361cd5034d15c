/*
 * Immutable power reading of one named component in a category, held as a double. It has no
 * setters.
 */
package com.intel.console.server.bean.dataAccess;

public class ComponentPower {
	private String name;
	private String category;
	private double power;

	public ComponentPower(String name, String category, double power) {
		this.name = name;
		this.category = category;
		this.power = power;
	}
	public String getName() {
		return name;
	}
	public String getCategory() {
		return category;
	}
	public double getPower() {
		return power;
	}
}
