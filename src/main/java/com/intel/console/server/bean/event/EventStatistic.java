/*
 * Carries one labelled series of Integer values, with a label text and a labelTime text.
 */
package com.intel.console.server.bean.event;

public class EventStatistic {
	private String label;
	private String labelTime;
	/**
	 * Boxed values, so entries may be null. The array is stored and returned as the same
	 * reference.
	 */
	private Integer[] data;

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabelTime() {
		return labelTime;
	}
	public void setLabelTime(String labelTime) {
		this.labelTime = labelTime;
	}
	public Integer[] getData() {
		return data;
	}
	public void setData(Integer[] data) {
		this.data = data;
	}
}
