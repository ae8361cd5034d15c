/*
 * Holds the parameters of an event export: a type, begin and end bounds kept as text, and an int
 * timeType. Each field has a plain getter and setter.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventExportData extends BaseBean {
	private static final long serialVersionUID = -4555510254836799007L;
	private String type;
	private String begin;
	private String end;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private int timeType;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBegin() {
		return begin;
	}
	public void setBegin(String begin) {
		this.begin = begin;
	}
	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public int getTimeType() {
		return timeType;
	}
	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}
}
