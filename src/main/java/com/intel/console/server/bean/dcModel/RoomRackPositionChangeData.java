/*
 * Describes changes to rack positions in one room as three separate arrays of added, deleted and
 * updated racks. The class does not check that a rack appears in only one array, and each array is
 * null until set.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class RoomRackPositionChangeData extends BaseBean {

	private static final long serialVersionUID = 3966644503211745362L;
	
	private int					roomId;
	private RackPositionData[]	added;
	private RackPositionData[]	deleted;
	private RackPositionData[]	updated;

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public RackPositionData[] getAdded() {
		return added;
	}

	public void setAdded(RackPositionData[] added) {
		this.added = added;
	}

	public RackPositionData[] getDeleted() {
		return deleted;
	}

	public void setDeleted(RackPositionData[] deleted) {
		this.deleted = deleted;
	}

	public RackPositionData[] getUpdated() {
		return updated;
	}

	public void setUpdated(RackPositionData[] updated) {
		this.updated = updated;
	}



}
