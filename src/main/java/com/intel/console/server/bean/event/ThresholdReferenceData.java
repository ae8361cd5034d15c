/*
 * Holds reference statistics for one eventType under an id: the average as a double, and the
 * maximum and minimum as long values.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class ThresholdReferenceData extends BaseBean {
	private static final long serialVersionUID = -9155529297623063548L;
	private int id;
	private String eventType;
	/**
	 * Only the average is fractional, so a value such as 2.5 fits here but not in max or min.
	 */
	private double avg;
	private long max;
	private long min;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public double getAvg() {
		return avg;
	}
	public void setAvg(double avg) {
		this.avg = avg;
	}
	public long getMax() {
		return max;
	}
	public void setMax(long max) {
		this.max = max;
	}
	public long getMin() {
		return min;
	}
	public void setMin(long min) {
		this.min = min;
	}
}
