/*
 * Name and value pair for a property, with an optional byte array for a raw form of the value.
 */
package com.intel.console.server.bean;

public class PropertyBean extends BaseBean {
	private static final long serialVersionUID = 7142603172546208351L;

	private String name;
	private String value;
	private byte[] rawValue;

	public PropertyBean() {
	}

	public PropertyBean(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public byte[] getRawValue() {
		return rawValue;
	}

	public void setRawValue(byte[] rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * rawValue is left out, so a printed bean shows only the name and value.
	 */
	@Override
	public String toString() {
		return "PropertyBean [name=" + name + ", value=" + value + "]";
	}
}
