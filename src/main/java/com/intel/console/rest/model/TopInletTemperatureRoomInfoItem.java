/*
 * One entry in a list of rooms by highest inlet temperature: room id and name, the maximum
 * temperature value as a long, and a dcId and dcName.
 */
package com.intel.console.rest.model;

public class TopInletTemperatureRoomInfoItem {
	private int roomId;
	private String roomName;
	private long maxTempValue;
	/**
	 * dcId is an Integer and may be null, while roomId is an int that reads 0 when unset.
	 */
	private Integer dcId;
	private String dcName;

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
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

	public Integer getDcId() {
		return dcId;
	}

	public void setDcId(Integer dcId) {
		this.dcId = dcId;
	}

	public String getDcName() {
		return dcName;
	}

	public void setDcName(String dcName) {
		this.dcName = dcName;
	}
}
