/*
 * Pairs a child id with a priority string; the no-argument constructor leaves both null, and the
 * two-argument one stores its id parameter as childId.
 */
package com.intel.console.rest.model;

public class PolicyPriority {

	private Integer childId;
	private String priority;

	public PolicyPriority() {

	}

	public PolicyPriority(Integer id, String priority) {
		this.childId = id;
		this.priority = priority;
	}

	public Integer getChildId() {
		return childId;
	}

	public void setChildId(Integer childId) {
		this.childId = childId;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
