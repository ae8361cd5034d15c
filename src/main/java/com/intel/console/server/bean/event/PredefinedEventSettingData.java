/*
 * Holds the settings of one predefined event type: strings for its type, category and severity,
 * plus flags for whether it is registered and whether it supports email. It can be built empty and
 * filled through setters, or filled at once by the five-argument constructor, and toString prints
 * all five fields.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class PredefinedEventSettingData extends BaseBean {
	private static final long serialVersionUID = 1L;

	String eventType;

	String category;
	
	String severity;
	
	boolean register;
	
	boolean supportEmail;
	

	public PredefinedEventSettingData() {

	}

	public PredefinedEventSettingData(String eventType, String category,
			String severity, boolean register, boolean supportEmail) {
		
		this.eventType = eventType;
		this.category = category;
		this.severity = severity;
		this.register = register;
		this.supportEmail = supportEmail;
	}

	/**
	 * Prints each field as a name=value pair inside brackets, so a null string shows as null
	 * rather than failing.
	 */
	@Override
	public String toString() {
		return "PredefinedEventSettingData [eventType=" + eventType
				+ ", category=" + category + ", severity=" + severity
				+ ", register=" + register + ", supportEmail=" + supportEmail + "]";
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isSupportEmail() {
		return supportEmail;
	}

	public void setSupportEmail(boolean supportEmail) {
		this.supportEmail = supportEmail;
	}

}
