/*
 * Records one power-status change: the time it happened and which PowerStatusEventType it was;
 * both are null until set.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class PowerStatusEvent {
	private Date dateTime;
	private PowerStatusEventType eventType;

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public PowerStatusEventType getEventType() {
		return eventType;
	}

	public void setEventType(PowerStatusEventType eventType) {
		this.eventType = eventType;
	}

}
