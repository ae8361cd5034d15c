/*
 * Holds the state of SSDP tasks: the id of the most recently started task, the id and timestamp of
 * the most recently completed task, and whether a task is running. Each value is a plain field
 * read and written through its accessor, and nothing here keeps the fields consistent with each
 * other.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Current ssdp status information.
 *   
 */
public class SSDPTaskStatusInfo extends BaseBean {

	private static final long serialVersionUID = 644399610794045368L;
	
	private int latestTaskId;

	private int latestCompletedTaskId;

	private String latestCompletedTaskTimestamp;

	private boolean taskInProgress = false;

	/**
	 * Both task ids start at -1 and the timestamp starts at null, and these stay in place until a
	 * setter is called; the in-progress flag starts at false, as its field initializer already
	 * sets.
	 */
	public SSDPTaskStatusInfo(){
		latestTaskId = -1;
		latestCompletedTaskId = -1;
		latestCompletedTaskTimestamp = null;
		taskInProgress = false;
	}

	public int getLatestTaskId() {
		return latestTaskId;
	}

	public void setLatestTaskId(int latestTaskId) {
		this.latestTaskId = latestTaskId;
	}

	public boolean isTaskInProgress() {
		return taskInProgress;
	}

	public void setTaskInProgress(boolean taskInProgress) {
		this.taskInProgress = taskInProgress;
	}

	public int getLatestCompletedTaskId() {
		return latestCompletedTaskId;
	}

	public void setLatestCompletedTaskId(int latestCompletedTaskId) {
		this.latestCompletedTaskId = latestCompletedTaskId;
	}

	public String getLatestCompletedTaskTimestamp() {
		return latestCompletedTaskTimestamp;
	}

	public void setLatestCompletedTaskTimestamp(
			String latestCompletedTaskTimestamp) {
		this.latestCompletedTaskTimestamp = latestCompletedTaskTimestamp;
	}
}
