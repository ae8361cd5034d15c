/*
 * Request bean pairing a name with an integer value. The two-argument constructor fills both, and
 * the no-argument one leaves null and 0 for the setters.
 */
package com.intel.console.server.bean;

public class NameValueRequest extends BaseBean {
	private static final long serialVersionUID = 6695561032890268956L;

	private String name;
	private int value;

	public NameValueRequest() {
	}

	public NameValueRequest(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
