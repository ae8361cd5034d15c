/*
 * A read-only record of an entity's health: its id, its name, its path as ids and as text, and a
 * description. All are given to the constructor.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerHealthData {
	private int entityId;
	private String entityName;
	private Integer[] entityPath;
	private String desc;
	private String entityPathStr;

	/**
	 * The path array and the path string are taken as given, with no check that they describe the
	 * same path.
	 */
	public ServerHealthData(int entityId, String entityName, Integer[] entityPath, String desc, String entityPathStr) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.entityPath = entityPath;
		this.desc = desc;
		this.entityPathStr = entityPathStr;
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
	public String getDesc() {
		return desc;
	}
	public String getEntityPathStr() {
		return entityPathStr;
	}
}
