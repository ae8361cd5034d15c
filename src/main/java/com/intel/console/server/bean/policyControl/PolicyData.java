/*
 * Describes one policy: its id, name and type, and the entity it targets (id, name, type, a path
 * of Integer ids and fullGroup text). It also holds a threshold and reserveBudget, a time window
 * given both as Dates and as hours, selected days, extra IntegerProperty pairs, and int state and
 * isActive values. Every field has a plain getter and setter with no checks.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class PolicyData extends BaseBean {
	private static final long serialVersionUID = 6938411867321072748L;

	private int policyId;
	private String name;
	private String type;
	private int entityId;
	private String entityName;
	private String entityType;
	/**
	 * Boxed ids kept by reference. The getter returns the caller's array itself, so edits through
	 * either side are shared.
	 */
	private Integer[] entityPath;
	private String fullGroup;
	private int threshold;
	private int reserveBudget;
	/**
	 * startTime and endTime are mutable Date objects stored by reference. startHour and endHour
	 * are plain ints that read 0 until set.
	 */
	private Date startTime;
	private Date endTime;
	private int startHour;
	private int endHour;
	private String[] days;
	/**
	 * Each entry is an IntegerProperty, an id paired with an int value. The array is null until
	 * set.
	 */
	private IntegerProperty[] info;
	private int state;
	/**
	 * An int, not a boolean, read through getIsActive. It reads 0 until set.
	 */
	private int isActive;

	public int getPolicyId() {
		return policyId;
	}

	public void setPolicyId(int policyId) {
		this.policyId = policyId;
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

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public String getFullGroup() {
		return fullGroup;
	}

	public void setFullGroup(String fullGroup) {
		this.fullGroup = fullGroup;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getReserveBudget() {
		return reserveBudget;
	}

	public void setReserveBudget(int reserveBudget) {
		this.reserveBudget = reserveBudget;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public String[] getDays() {
		return days;
	}

	public void setDays(String[] days) {
		this.days = days;
	}

	public IntegerProperty[] getInfo() {
		return info;
	}

	public void setInfo(IntegerProperty[] info) {
		this.info = info;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getIsActive() {
		return isActive;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}
}
