/*
 * Returns per-room inlet temperature data together with a single value and the entity name it
 * belongs to. The room array is stored by reference, and value reads -1 rather than 0 until it is
 * set.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetMaxInletTempResponseData extends BaseBean {
	private static final long serialVersionUID = 6686613961607595374L;
	private RoomInletTempData[] roomDatas;
	/**
	 * A -1 default lets a reader tell "never set" apart from a real reading of 0.
	 */
	private long value = -1;
	private String entityName;

	public RoomInletTempData[] getRoomDatas() {
		return roomDatas;
	}

	public void setRoomDatas(RoomInletTempData[] roomDatas) {
		this.roomDatas = roomDatas;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entiyName) {
		this.entityName = entiyName;
	}
}
