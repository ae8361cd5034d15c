/*
 * A fixed record of one component fault on an entity: its id, name, path, component name and
 * description. All are set in the constructor and there are no setters.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerComponentFault {
	private int entityId;
	private String entityName;
	/**
	 * The field cannot be reassigned, but whoever holds the array can still change its elements.
	 */
	private Integer[] entityPath;
	private String componentName;
	private String desc;

	public ServerComponentFault(int entityId, String entityName, Integer[] entityPath, String componentName, String desc) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.entityPath = entityPath;
		this.componentName = componentName;
		this.desc = desc;
	}
	public int getEntityId() {
		return entityId;
	}
	public String getEntityName() {
		return entityName;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public String getComponentName() {
		return componentName;
	}
	public String getDesc() {
		return desc;
	}
}
