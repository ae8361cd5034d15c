/*
 * Row of a device list for analysis: the device id, name, rack and row labels, and the device's
 * path both as a boxed id array and as text.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class AnalysisDeviceData extends BaseBean {
	private static final long serialVersionUID = -2670740159255107437L;

	private int deviceId;
	private String name;
	private String rack;
	private String row;
	/**
	 * entityPath and pathString are set separately, so nothing here keeps the two forms of the
	 * path in step.
	 */
	private Integer[] entityPath;
	private String pathString;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRack() {
		return rack;
	}

	public void setRack(String rack) {
		this.rack = rack;
	}

	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public String getPathString() {
		return pathString;
	}

	public void setPathString(String pathString) {
		this.pathString = pathString;
	}
}
