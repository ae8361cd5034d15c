/*
 * Holds one inventory entry tied to an event: an id, the entity's id, name, numeric path and full
 * path text, its type, a component name and a timestamp. The single constructor sets every field
 * at once, and plain getters and setters read or replace each one afterwards without checking or
 * copying the value.
 */
package com.intel.console.server.bean.event;

import java.util.Date;

public class EventInventoryData {
	/**
	 * The -1 ids, empty name and current-time timestamp given here are always overwritten by the
	 * constructor, the only way to build this class, so passing null there leaves null rather than
	 * these defaults.
	 */
	private int id = -1;
	
	private int entityId = -1;
	
	private String entityName = "";
	
	/**
	 * The array is kept and returned as the same reference, so changes made to it by a caller show
	 * through this object.
	 */
	private Integer[] entityPath;
	
	private String fullPath;
	
	private String entityType;
	
	private String componentName;
	
	private Date timestamp = new Date();
	
	 public EventInventoryData(int id, int entityId,
			String entityName, Integer[] entityPath, String fullPath,
			String entityType, String componentName, Date timestamp) {
		this.id = id;
		this.entityId = entityId;
		this.entityName = entityName;
		this.entityPath = entityPath;
		this.fullPath = fullPath;
		this.entityType = entityType;
		this.componentName = componentName;
		this.timestamp = timestamp;
		
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	
}
