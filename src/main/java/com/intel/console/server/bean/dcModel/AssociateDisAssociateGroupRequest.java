/*
 * A request naming a parent id, an array of entity ids, a type string and an update-license flag.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class AssociateDisAssociateGroupRequest extends BaseBean {
	private static final long serialVersionUID = -783617313051517446L;
	private int parentId;
	/**
	 * Kept by reference and not checked here for null, duplicates or emptiness. The flag defaults
	 * to false.
	 */
	private int[] entities;
	private String type;
	private boolean updateLicense;

	public int getParentId() {
		return parentId;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	public int[] getEntities() {
		return entities;
	}
	public void setEntities(int[] entities) {
		this.entities = entities;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isUpdateLicense() {
		return updateLicense;
	}
	public void setUpdateLicense(boolean updateLicense) {
		this.updateLicense = updateLicense;
	}
}
