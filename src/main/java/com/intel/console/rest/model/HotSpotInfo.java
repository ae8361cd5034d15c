/*
 * Reports one device value at a time, with the entity's name and its path held both as an Integer
 * array and as a string.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class HotSpotInfo {
	private int deviceId;
	private String entityName;
	/**
	 * entityPath and entityPathStr are set separately; nothing here builds one from the other or
	 * keeps them in step.
	 */
	private Integer[] entityPath;
	private String entityPathStr;
	private Date dateTime;
	/**
	 * A primitive long, so it reads 0 until set.
	 */
	private long value;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public String getEntityPathStr() {
		return entityPathStr;
	}

	public void setEntityPathStr(String entityPathStr) {
		this.entityPathStr = entityPathStr;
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
