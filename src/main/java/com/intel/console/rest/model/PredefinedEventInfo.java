package com.intel.console.rest.model;

/**
 * Name, severity and register of a predefined event. All are held as strings and stay null until
 * set.
 */
public class PredefinedEventInfo {
	private String name;
	private String severity;
	private String register;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getRegister() {
		return register;
	}

	public void setRegister(String register) {
		this.register = register;
	}
}
