/*
 * One resource in an inventory category: an id, an instance id, a name, a type, a contains array
 * of strings and its properties.
 */
package com.intel.console.server.bean.dataAccess;

public class ConsoleInventoryResource {
	private String id;
	private String instanceId;
	private String name;
	private String type;
	/**
	 * contains and properties are stored and returned as the same arrays. Nothing here sorts or
	 * checks them.
	 */
	private String[] contains;
	private ConsoleInventoryProperty[] properties;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String[] getContains() {
		return contains;
	}
	public void setContains(String[] contains) {
		this.contains = contains;
	}
	public ConsoleInventoryProperty[] getProperties() {
		return properties;
	}
	public void setProperties(ConsoleInventoryProperty[] properties) {
		this.properties = properties;
	}
}
