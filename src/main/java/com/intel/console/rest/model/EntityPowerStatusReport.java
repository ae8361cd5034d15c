/*
 * Gathers one entity's id, uuid, sku, address and serial number with a list of PowerStatusEvent
 * entries, each set through its own setter.
 */
package com.intel.console.rest.model;

import java.util.List;

public class EntityPowerStatusReport {
	/**
	 * A primitive int, so it reads 0 until set, unlike the string fields, which read null.
	 */
	private int entityId;
	private String uuid;
	private String sku;
	private String address;
	private String serialNumber;
	/**
	 * Null until set; the getter returns the stored list, so no copy is made.
	 */
	private List<PowerStatusEvent> powerStatusHistory;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public List<PowerStatusEvent> getPowerStatusHistory() {
		return powerStatusHistory;
	}

	public void setPowerStatusHistory(List<PowerStatusEvent> powerStatusHistory) {
		this.powerStatusHistory = powerStatusHistory;
	}
}
