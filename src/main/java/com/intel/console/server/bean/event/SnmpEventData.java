/*
 * Holds one received SNMP trap record: its id, enterpriseId, genericTrap and specificTrap numbers,
 * entityId, message text, timestamp and a handled flag. Every field has a plain getter and setter.
 */
package com.intel.console.server.bean.event;

import java.util.Date;

public class SnmpEventData {
	private int id;
	private String enterpriseId;
	private int genericTrap;
	private int specificTrap;
	private int entityId;
	private String message;
	/**
	 * A mutable Date kept by reference: the setter stores the caller's object and the getter hands
	 * back the same one.
	 */
	private Date timestamp;
	private boolean handled;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getEnterpriseId() {
		return enterpriseId;
	}
	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}
	public int getGenericTrap() {
		return genericTrap;
	}
	public void setGenericTrap(int genericTrap) {
		this.genericTrap = genericTrap;
	}
	public int getSpecificTrap() {
		return specificTrap;
	}
	public void setSpecificTrap(int specificTrap) {
		this.specificTrap = specificTrap;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * This boolean getter uses a get prefix rather than is, unlike the boolean getters in
	 * RemoveNotificationData and SnmpEventConfiguration.
	 */
	public boolean getHandled() {
		return handled;
	}
	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
