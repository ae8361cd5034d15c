/*
 * Carries an export window as startTime and endTime texts, plus a hasCapability flag.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class ServerCPUExportReq extends BaseBean {
	private static final long serialVersionUID = 4379259641343798302L;

	private String startTime;
	private String endTime;
	/**
	 * A boxed Boolean, so it has three states: true, false, or null when never set.
	 */
	private Boolean hasCapability;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public Boolean isHasCapability() {
		return hasCapability;
	}

	public void setHasCapability(Boolean hasCapability) {
		this.hasCapability = hasCapability;
	}
}
