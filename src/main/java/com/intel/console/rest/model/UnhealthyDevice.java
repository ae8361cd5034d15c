/*
 * Describes a device that has unhealthy parts: its id, name, type, serial number and description,
 * where it sits as an entity path, and a list of UnhealthyComponent entries, each with a component
 * name, status and description.
 */
package com.intel.console.rest.model;

import java.util.List;

public class UnhealthyDevice {
	private int deviceId;
	private String name;
	private String deviceType;
	private String serialNumber;
	private String description;
	/**
	 * The path is held twice, as an Integer array and as a string; the setters keep them
	 * independently, so a caller that sets one must also set the other to keep them in step.
	 */
	private Integer[] entityPath;
	private String entityPathStr;
	/**
	 * The component list is stored by reference and may be null.
	 */
	private List<UnhealthyComponent> componentHealth;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public List<UnhealthyComponent> getComponentHealth() {
		return componentHealth;
	}

	public void setComponentHealth(List<UnhealthyComponent> componentHealth) {
		this.componentHealth = componentHealth;
	}

	/**
	 * One component's health entry; all three fields are free strings that start null.
	 */
	public static class UnhealthyComponent {
		private String component;
		private String status;
		private String description;

		public String getComponent() {
			return component;
		}

		public void setComponent(String component) {
			this.component = component;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}
