/*
 * Pairs a time with a 64-bit value, both copied once from a PtData point by the constructor.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class CarbonEmissionPredictionData {
	private Date dateTime;
	private long value;

	/**
	 * Reads the point's time and its 64-bit value; a null argument throws NullPointerException
	 * here.
	 */
	public CarbonEmissionPredictionData(com.intel.dcm.api.helpers.PtData data) {
		this.dateTime = data.getTime();
		this.value = data.getValue64();
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
