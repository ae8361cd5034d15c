/*
 * Records one provisioning task: its id, type and status, the ids of the devices it covers, a
 * memo, an auto-reset flag, the creation, begin and end dates, elapsed time and a list of
 * per-device results. Each result is a ProvisioningTaskResult carrying its own device id.
 */
package com.intel.console.rest.model;

import java.util.Date;
import java.util.List;

public class ProvisioningTask {
	private int taskId;
	private String taskType;
	private String status;
	/**
	 * The device id array and the result list are kept by reference, so callers share them with
	 * this object.
	 */
	private int[] deviceIds;
	private String memo;
	private boolean autoResetServer;
	private Date beginDate;
	private Date createDate;
	private Date endDate;
	/**
	 * timeElapsed is an int with no unit fixed here; it is not derived from beginDate and endDate,
	 * which are set separately.
	 */
	private int timeElapsed;
	private List<ProvisioningTaskResult> result;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int[] getDeviceIds() {
		return deviceIds;
	}

	public void setDeviceIds(int[] deviceIds) {
		this.deviceIds = deviceIds;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public boolean isAutoResetServer() {
		return autoResetServer;
	}

	public void setAutoResetServer(boolean autoResetServer) {
		this.autoResetServer = autoResetServer;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getTimeElapsed() {
		return timeElapsed;
	}

	public void setTimeElapsed(int timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	public List<ProvisioningTaskResult> getResult() {
		return result;
	}

	public void setResult(List<ProvisioningTaskResult> result) {
		this.result = result;
	}
}
