/*
 * A single value with the time it applies to; the value is a long, and the only constructor sets
 * both together.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class PtData {
	private long value;
	private Date dateTime;

	public PtData(long value, Date dateTime) {
		this.value = value;
		this.dateTime = dateTime;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
}
