/*
 * Serializable bean holding one event rule of a monitored server: the event and server ids, a
 * mode, the type and operator as names, and a threshold. The copy constructor fills everything but
 * mode, which stays 0 until setMode is called.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;

public class QJvEvent extends BaseBean {
	private static final long serialVersionUID = -6201231258672505164L;

	private int eventId;
	private int serverId;
	private int mode;
	private String type;
	private String operator;
	private int threshold;

	public QJvEvent() {
	}

	/**
	 * Requires non-null getType() and getOperator(), since name() is called on both. The device id
	 * of the event becomes serverId.
	 */
	public QJvEvent(JvEvent event) {
		this.eventId = event.getEventId();
		this.serverId = event.getDeviceId();
		this.type = event.getType().name();
		this.operator = event.getOperator().name();
		this.threshold = event.getThreshold();
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
}
