/*
 * Holds one entity's id with its power, its temperature, a numeric status and a textual health
 * status, all as plain settable fields.
 */
package com.intel.console.server.bean.dataAccess;

public class EntityMeasurementData {
	private int id;
	private int itPower;
	private int temp;
	/**
	 * The int status and the health status string are set independently, and nothing here keeps
	 * them consistent.
	 */
	private int status;
	private String healthStatus;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getItPower() {
		return itPower;
	}
	public void setItPower(int itPower) {
		this.itPower = itPower;
	}
	public int getTemp() {
		return temp;
	}
	public void setTemp(int temp) {
		this.temp = temp;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getHealthStatus() {
		return healthStatus;
	}
	public void setHealthStatus(String healthStatus) {
		this.healthStatus = healthStatus;
	}
}
