/*
 * Carries an id with two boolean flags, notification and consoleCustomEvent. The flags read false
 * until set.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class RemoveNotificationData extends BaseBean {
	private static final long serialVersionUID = 260185945301049061L;
	/**
	 * Boxed Integer, so an unset id reads null rather than 0.
	 */
	private Integer id;
	private boolean notification;
	private boolean consoleCustomEvent;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public boolean isNotification() {
		return notification;
	}
	public void setNotification(boolean notification) {
		this.notification = notification;
	}
	public boolean isConsoleCustomEvent() {
		return consoleCustomEvent;
	}
	public void setConsoleCustomEvent(boolean consoleCustomEvent) {
		this.consoleCustomEvent = consoleCustomEvent;
	}
}
