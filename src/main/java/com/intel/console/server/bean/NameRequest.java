/*
 * Request bean carrying a single name string, which is null until set.
 */
package com.intel.console.server.bean;

public class NameRequest extends BaseBean {
	private static final long serialVersionUID = -916171074397212064L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
