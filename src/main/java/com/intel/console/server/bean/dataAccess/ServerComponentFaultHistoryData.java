/*
 * One past fault entry for a component: its name, a description and the time it was recorded, each
 * set through a setter.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;

public class ServerComponentFaultHistoryData {
	private String componentName;
	private String desc;
	/**
	 * Kept as the Date passed in, so mutating that Date later changes this entry.
	 */
	private Date timestamp;

	public String getComponentName() {
		return componentName;
	}
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
