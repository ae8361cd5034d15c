/*
 * Describes the layout of one room: its id, its rack and row arrays, and the center and zoom of
 * the view last shown. All fields have plain setters and getters, and the arrays are held by
 * reference.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class RoomPositionData extends BaseBean {

	private static final long serialVersionUID = 3966644503211745362L;
	
	private int					roomId;
	private RackPositionData[]	racks;
	private RoomRowData[]		rows;
	/**
	 * These doubles default to 0.0, so a room that was never given a view reads center (0, 0) and
	 * zoom 0.0.
	 */
	private double				latestViewCenterX;
	private double				latestViewCenterY;
	private double				latestViewZoom;

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public RackPositionData[] getRacks() {
		return racks;
	}

	public void setRacks(RackPositionData[] racks) {
		this.racks = racks;
	}

	public RoomRowData[] getRows() {
		return rows;
	}

	public void setRows(RoomRowData[] rows) {
		this.rows = rows;
	}

	public double getLatestViewCenterX() {
		return latestViewCenterX;
	}

	public void setLatestViewCenterX(double latestViewCenterX) {
		this.latestViewCenterX = latestViewCenterX;
	}

	public double getLatestViewCenterY() {
		return latestViewCenterY;
	}

	public void setLatestViewCenterY(double latestViewCenterY) {
		this.latestViewCenterY = latestViewCenterY;
	}

	public double getLatestViewZoom() {
		return latestViewZoom;
	}

	public void setLatestViewZoom(double latestViewZoom) {
		this.latestViewZoom = latestViewZoom;
	}
}
