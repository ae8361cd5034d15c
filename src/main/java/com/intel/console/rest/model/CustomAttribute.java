/*
 * An id, name and type triple with a readable toString.
 */
package com.intel.console.rest.model;

public class CustomAttribute {
	private int id;
	private String name;
	private String type;

	/**
	 * Leaves id at 0 and name and type null until the setters run.
	 */
	public CustomAttribute() {
	}

	public CustomAttribute(int id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Prints every field, nulls as the text null, for example CustomAttribute [id=3,
		// name=rack, type=string].
		return "CustomAttribute [id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
