/*
 * Groups three event statistics, by severity, by category and by days, each an EventStatisticOne,
 * together with a timestamp; every field starts null until its setter is called.
 */
package com.intel.console.server.bean.event;

import java.util.Date;

public class EventStatisticData {
	EventStatisticOne severity;
	EventStatisticOne category;
	EventStatisticOne days;
	Date timestamp;
	
	public EventStatisticOne getSeverity() {
		return severity;
	}
	public void setSeverity(EventStatisticOne severity) {
		this.severity = severity;
	}
	public EventStatisticOne getCategory() {
		return category;
	}
	public void setCategory(EventStatisticOne category) {
		this.category = category;
	}
	public EventStatisticOne getDays() {
		return days;
	}
	public void setDays(EventStatisticOne days) {
		this.days = days;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
