/*
 * A component name with a status and a description, all strings, which can be given at
 * construction or set afterwards.
 */
package com.intel.console.rest.model;

public class ComponentHealthInfo {
	private String component;
	private String status;
	private String description;

	/**
	 * Leaves all three fields null, for code that fills them through the setters.
	 */
	public ComponentHealthInfo() {
	}

	public ComponentHealthInfo(String component, String status, String description) {
		this.component = component;
		this.status = status;
		this.description = description;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
