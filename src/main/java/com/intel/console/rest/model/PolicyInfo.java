/*
 * Carries a policy's settings: id, name, type, target id, enable flag, threshold, reserve budget,
 * a start/end time and hour window, a list of days and an array of PolicyPriority entries. The
 * class stores these values as given and does no parsing or validation; times, hours and days are
 * plain strings.
 */
package com.intel.console.rest.model;

public class PolicyInfo {
	private Integer policyId;
	private String name;
	private String policyType;
	private Integer targetId;
	/**
	 * enabled is a Boolean and can be null, while active is a primitive boolean that reads false
	 * when unset, so an unset active cannot be told apart from false.
	 */
	private Boolean enabled;
	private boolean active;
	private Integer threshold;
	private Integer reserveBudget;
	/**
	 * Both the time and the hour bounds are strings; their format is set by whoever fills them,
	 * not here.
	 */
	private String startTime;
	private String endTime;
	private String startHour;
	private String endHour;
	/**
	 * days and priorities are arrays held by reference, so editing a returned array changes this
	 * object.
	 */
	private String[] days;
	private PolicyPriority[] priorities;

	public Integer getPolicyId() {
		return policyId;
	}

	public void setPolicyId(Integer policyId) {
		this.policyId = policyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Integer getThreshold() {
		return threshold;
	}

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}

	public Integer getReserveBudget() {
		return reserveBudget;
	}

	public void setReserveBudget(Integer reserveBudget) {
		this.reserveBudget = reserveBudget;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartHour() {
		return startHour;
	}

	public void setStartHour(String startHour) {
		this.startHour = startHour;
	}

	public String getEndHour() {
		return endHour;
	}

	public void setEndHour(String endHour) {
		this.endHour = endHour;
	}

	public String[] getDays() {
		return days;
	}

	public void setDays(String[] days) {
		this.days = days;
	}

	public PolicyPriority[] getPriorities() {
		return priorities;
	}

	public void setPriorities(PolicyPriority[] priorities) {
		this.priorities = priorities;
	}
}
