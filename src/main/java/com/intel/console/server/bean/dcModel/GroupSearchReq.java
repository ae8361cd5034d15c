/*
 * Search request that adds a single groupId to DeviceSearchReq; the id is 0 unless a caller sets
 * it.
 */
package com.intel.console.server.bean.dcModel;

public class GroupSearchReq extends DeviceSearchReq {
	private static final long serialVersionUID = 3871523412279618304L;
	private int groupId;

	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
