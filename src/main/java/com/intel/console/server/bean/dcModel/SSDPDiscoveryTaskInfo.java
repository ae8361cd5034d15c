/*
 * Tracks a discovery task's id, creation and completion dates and an int status, with helpers that
 * set or test the status against three constants.
 */
package com.intel.console.server.bean.dcModel;

import java.util.Date;

public class SSDPDiscoveryTaskInfo {
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_OUTDATED = 3;

	private int taskId;
	private Date createDate;
	private Date completionDate;
	/**
	 * Defaults to 0, which matches none of the three constants, so a new instance is neither
	 * running nor outdated until a setter runs.
	 */
	private int status;

	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getCompletionDate() {
		return completionDate;
	}
	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Accepts any int, including values outside the three constants.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	public void setRunning() {
		status = STATUS_RUNNING;
	}
	public boolean isRunning() {
		return status == STATUS_RUNNING;
	}
	/**
	 * There is no matching isCompleted; compare getStatus() with STATUS_COMPLETED instead.
	 */
	public void setCompleted() {
		status = STATUS_COMPLETED;
	}
	public void setOutdated() {
		status = STATUS_OUTDATED;
	}
	public boolean isOutdated() {
		return status == STATUS_OUTDATED;
	}
}
