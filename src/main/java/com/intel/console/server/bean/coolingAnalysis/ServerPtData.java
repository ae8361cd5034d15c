/*
 * Describes a single server data point: name, path, time, a numeric value, and an entity path with
 * an entity id. Values come from the five-argument constructor or from the setters on an empty
 * instance, and the getters return them unchanged.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.Date;

public class ServerPtData extends BaseBean {

	private static final long serialVersionUID = 4413850363277293602L;
	private String name;
	private String path;
	private Date time;
	/**
	 * This is a long, but the five-argument constructor accepts only an int and widens it.
	 */
	private long value;
	/**
	 * Stored by reference, with no copy.
	 */
	private Integer[] entityPath;
	private int entityId;

	public ServerPtData() {

	}

	/**
	 * This constructor never sets entityId, which stays 0 until setEntityId is called. Its int
	 * value is widened to the long field.
	 */
	public ServerPtData(String name, String path, Date time, int value,
			Integer[] entityPath) {
		super();
		this.name = name;
		this.path = path;
		this.time = time;
		this.value = value;
		this.entityPath = entityPath;
	}

	@AntiXSSIt
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@AntiXSSIt
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
}
