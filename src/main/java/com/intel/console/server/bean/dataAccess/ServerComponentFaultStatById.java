/*
 * One component's name, status, description and timestamp, fixed at construction, plus a
 * recent-unhealthy-logs flag that can be set later.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;

public class ServerComponentFaultStatById {
	private String componentName;
	private String status;
	private String desc;
	private Date timestamp;
	/**
	 * Starts false and changes only through its setter; the constructor does not take it.
	 */
	private boolean hasRecentUnhealthyLogs;

	public ServerComponentFaultStatById(String componentName, String status, String desc, Date timestamp) {
		this.componentName = componentName;
		this.status = status;
		this.desc = desc;
		this.timestamp = timestamp;
	}
	public String getComponentName() {
		return componentName;
	}
	public String getStatus() {
		return status;
	}
	public String getDesc() {
		return desc;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public boolean getHasRecentUnhealthyLogs() {
		return hasRecentUnhealthyLogs;
	}
	public void setHasRecentUnhealthyLogs(boolean hasRecentUnhealthyLogs) {
		this.hasRecentUnhealthyLogs = hasRecentUnhealthyLogs;
	}
}
