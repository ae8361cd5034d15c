/*
 * Carries an action string, an array of ids and an optional boxed parent id, without checking the
 * action or the ids.
 */
package com.intel.console.rest.model;

public class BatchUpdateAndDeleteInfo {
	private String action;
	/**
	 * getIds returns the stored array itself, so callers share it with this object.
	 */
	private int[] ids;
	private Integer parentId;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int[] getIds() {
		return ids;
	}

	public void setIds(int[] ids) {
		this.ids = ids;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
}
