/*
 * Holds one device's identity, location, type, path and asset tag together with an array of raw
 * health readings. It is a plain mutable holder filled through setters, and nothing here checks
 * the fields or links them to each other.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.dcm.api.helpers.HealthRawData;

public class DeviceWithComponentFault {
	/**
	 * Three constants with ordinals 0, 1 and 2, in the order they are declared.
	 */
	public enum Status {
		NORMAL, UNKNOWN, NOT_AVAILABLE
	}

	private int entityId;
	private String entityName;
	private String entityDesc;
	private int entityLocation;
	private String deviceType;
	/**
	 * The numeric path and its string form are set separately, so changing one leaves the other as
	 * it was.
	 */
	private Integer[] entityPath;
	private String entityPathStr;
	private String assetTag;
	/**
	 * Arrays are stored and returned by reference, so later changes a caller makes to the array
	 * show through this object.
	 */
	private HealthRawData[] healthData;

	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public String getEntityDesc() {
		return entityDesc;
	}
	public void setEntityDesc(String entityDesc) {
		this.entityDesc = entityDesc;
	}
	public int getEntityLocation() {
		return entityLocation;
	}
	public void setEntityLocation(int entityLocation) {
		this.entityLocation = entityLocation;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}
	public String getEntityPathStr() {
		return entityPathStr;
	}
	public void setEntityPathStr(String entityPathStr) {
		this.entityPathStr = entityPathStr;
	}
	public String getAssetTag() {
		return assetTag;
	}
	public void setAssetTag(String assetTag) {
		this.assetTag = assetTag;
	}
	public HealthRawData[] getHealthData() {
		return healthData;
	}
	public void setHealthData(HealthRawData[] healthData) {
		this.healthData = healthData;
	}
}
