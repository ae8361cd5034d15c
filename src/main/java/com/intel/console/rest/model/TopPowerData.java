/*
 * Pairs an entity's id and name with a power reading and the time of that reading; power is a
 * long, and nothing here fixes its unit.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class TopPowerData {
	private int id;
	private String name;
	private Date dateTime;
	private long power;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public long getPower() {
		return power;
	}

	public void setPower(long power) {
		this.power = power;
	}
}
