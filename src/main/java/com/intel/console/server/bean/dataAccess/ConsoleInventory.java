/*
 * Inventory snapshot of one entity at a timestamp, grouped into an array of resource categories.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;

public class ConsoleInventory {
	private int entityId;
	private Date timestamp;
	/**
	 * A boxed Boolean, so besides true and false it reads null when never set.
	 */
	private Boolean incomplete;
	private ConsoleInventoryResourceCategory[] resourceCategories;

	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public Boolean getIncomplete() {
		return incomplete;
	}
	public void setIncomplete(Boolean incomplete) {
		this.incomplete = incomplete;
	}
	public ConsoleInventoryResourceCategory[] getResourceCategories() {
		return resourceCategories;
	}
	public void setResourceCategories(ConsoleInventoryResourceCategory[] resourceCategories) {
		this.resourceCategories = resourceCategories;
	}
}
