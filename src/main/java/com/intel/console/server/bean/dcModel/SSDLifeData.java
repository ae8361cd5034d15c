/*
 * Gathers the identity, capacity and firmware of one SSD, its place in the entity tree and in the
 * site layout, and its wear and life figures. It is filled through setters only, and each getter
 * returns its field unchanged. The two estimate fields start at -1, while the other numbers start
 * at 0.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SSDLifeData extends BaseBean {
	private static final long serialVersionUID = 3425890504042906983L;
	private String name;
	private String rack;
	private String serialNumber;
	private String model;
	/**
	 * Capacity exists both as text and as a byte count in capacityByte. The two are set
	 * independently, and nothing here checks that they agree.
	 */
	private String capacity;
	private long capacityByte;
	private String firmwareVersion;
	
	private int entityId;
	/**
	 * This is a boxed Integer array, so single entries can be null, unlike the int entityId.
	 * fullPath is a separate string that the class does not build from this array.
	 */
	private Integer[] entityPath;
	private String fullPath;
	/**
	 * dc, room and row are stored as strings, not numeric ids.
	 */
	private String dc;
	private String room;
	private String row;
	
	/**
	 * These default to -1, so an estimate that was never set reads -1. In contrast, lbsWrite,
	 * endurance, powerTime and warranty read 0 when unset.
	 */
	private double totalEstimation = -1;
	private double remainingEstimation = -1;
	
	private long lbsWrite;
	private long endurance;
	private double powerTime;
	private double warranty;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRack() {
		return rack;
	}
	public void setRack(String rack) {
		this.rack = rack;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getCapacity() {
		return capacity;
	}
	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}
	public long getCapacityByte() {
		return capacityByte;
	}
	public void setCapacityByte(long capacityByte) {
		this.capacityByte = capacityByte;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public String getDc() {
		return dc;
	}
	public void setDc(String dc) {
		this.dc = dc;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public String getRow() {
		return row;
	}
	public void setRow(String row) {
		this.row = row;
	}
	public double getTotalEstimation() {
		return totalEstimation;
	}
	public void setTotalEstimation(double totalEstimation) {
		this.totalEstimation = totalEstimation;
	}
	public double getRemainingEstimation() {
		return remainingEstimation;
	}
	public void setRemainingEstimation(double remainingEstimation) {
		this.remainingEstimation = remainingEstimation;
	}
	public long getLbsWrite() {
		return lbsWrite;
	}
	public void setLbsWrite(long lbsWrite) {
		this.lbsWrite = lbsWrite;
	}
	public long getEndurance() {
		return endurance;
	}
	public void setEndurance(long endurance) {
		this.endurance = endurance;
	}
	public double getPowerTime() {
		return powerTime;
	}
	public void setPowerTime(double powerTime) {
		this.powerTime = powerTime;
	}
	public double getWarranty() {
		return warranty;
	}
	public void setWarranty(double warranty) {
		this.warranty = warranty;
	}
}
