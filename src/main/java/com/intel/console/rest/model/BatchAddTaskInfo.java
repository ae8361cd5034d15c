/*
 * Holds the state of one batch add task: its id, create and end dates, progress, elapsed time and
 * a list of results, one nested ResultInfo per device with its id, name, address, result text and
 * failure message. Nothing here computes or checks these values; whatever fills the object sets
 * each one through its setter.
 */
package com.intel.console.rest.model;

import java.util.Date;
import java.util.List;

public class BatchAddTaskInfo {
	private int taskId;
	private Date createDate;
	private Date endDate;
	private int progress;
	private long timeElapsed;
	/**
	 * Null until setResults runs; the getter returns the stored list itself, so changes made
	 * through it show in this object.
	 */
	private List<ResultInfo> results;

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

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getTimeElapsed() {
		return timeElapsed;
	}

	public void setTimeElapsed(long timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	public List<ResultInfo> getResults() {
		return results;
	}

	public void setResults(List<ResultInfo> results) {
		this.results = results;
	}

	/**
	 * result and failedMsg are separate strings, and nothing here ties one to the other.
	 */
	public static class ResultInfo {
		/**
		 * Boxed, so a result can carry a null device id.
		 */
		private Integer deviceId;
		private String name;
		private String address;
		private String result;
		private String failedMsg;

		public Integer getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(Integer deviceId) {
			this.deviceId = deviceId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getFailedMsg() {
			return failedMsg;
		}

		public void setFailedMsg(String failedMsg) {
			this.failedMsg = failedMsg;
		}
	}
}
