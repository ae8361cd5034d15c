/*
 * Carries a task id and its schedule settings (schedule type, specific time, interval type and
 * days, start and end dates) with plain getters and setters and no validation of how the values
 * fit together.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class EditDiscoveryTaskInfo extends BaseBean {
	private static final long serialVersionUID = -9220149424405582954L;

	private int taskId;
	private int scheduleType;
	/**
	 * The Date setters keep, and the getters return, the same Date object, so changing a Date
	 * after passing it in or reading it out also changes this bean.
	 */
	private Date specificTime;
	private int intervalType;
	private int intervalDays;
	private Date startDate;
	private Date endDate;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
	}

	public Date getSpecificTime() {
		return specificTime;
	}

	public void setSpecificTime(Date specificTime) {
		this.specificTime = specificTime;
	}

	public int getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(int intervalType) {
		this.intervalType = intervalType;
	}

	public int getIntervalDays() {
		return intervalDays;
	}

	public void setIntervalDays(int intervalDays) {
		this.intervalDays = intervalDays;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
