/*
 * A request carrying the entity ids and the start and end times of a data export, filled through
 * setters.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class ExportDataReq extends BaseBean {
	private static final long serialVersionUID = 8984528359707862718L;
	/**
	 * The array and both dates are kept by reference. No null check is done here, and nothing
	 * checks that the start comes before the end.
	 */
	private int[] entityIds;
	private Date startTime;
	private Date endTime;

	public int[] getEntityIds() {
		return entityIds;
	}
	public void setEntityIds(int[] entityIds) {
		this.entityIds = entityIds;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
