/*
 * Bean for one layout snapshot: an id, a float version, and creation and end times.
 */
package com.intel.console.server.bean.dcModel;

import java.util.Date;

public class LayoutSnapeshot {
	private int snapshotId;
	/**
	 * A float, so a value such as 1.1f is stored only approximately; compare versions with a
	 * tolerance rather than ==.
	 */
	private float version;
	/**
	 * Both Dates are stored and returned by reference, and endTime stays null until set.
	 */
	private Date creationTime;
	private Date endTime;

	public int getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(int snapshotId) {
		this.snapshotId = snapshotId;
	}
	public float getVersion() {
		return version;
	}
	public void setVersion(float version) {
		this.version = version;
	}
	public Date getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
