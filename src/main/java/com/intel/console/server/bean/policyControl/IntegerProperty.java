/*
 * Pairs an int id with an int value.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class IntegerProperty extends BaseBean {
	private static final long serialVersionUID = 8805581334583133165L;

	private int id;
	private int value;

	/**
	 * Declaring the two-argument constructor removes Java's implicit no-argument one. This empty
	 * constructor keeps no-argument creation possible, with both fields at 0.
	 */
	public IntegerProperty() {
	}

	public IntegerProperty(int id, int value) {
		this.id = id;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
