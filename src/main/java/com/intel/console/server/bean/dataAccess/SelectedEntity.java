/*
 * Wraps a single entity id, which defaults to 0 until it is set.
 */
package com.intel.console.server.bean.dataAccess;

public class SelectedEntity {
	private int entityId;

	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
}
