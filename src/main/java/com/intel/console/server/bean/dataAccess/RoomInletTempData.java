/*
 * Records, for one room, its id, its name, a maximum temperature value, and its path both as an id
 * array and as a string.
 */
package com.intel.console.server.bean.dataAccess;

public class RoomInletTempData {
	private int roomEntityId;
	private String roomName;
	private long maxTempValue;
	/**
	 * The array form and the string form of the path are set separately and are not kept in step
	 * here.
	 */
	private Integer[] entityPath;
	private String pathString;

	public int getRoomEntityId() {
		return roomEntityId;
	}
	public void setRoomEntityId(int roomEntityId) {
		this.roomEntityId = roomEntityId;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public long getMaxTempValue() {
		return maxTempValue;
	}
	public void setMaxTempValue(long maxTempValue) {
		this.maxTempValue = maxTempValue;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}
	public String getPathString() {
		return pathString;
	}
	public void setPathString(String pathString) {
		this.pathString = pathString;
	}
}
