// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class Inventory implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private Date timeStamp;
	private Boolean incomplete;
	private Boolean isPowerOnState;
	private InventoryResourceCategory[] resourceCategories;

	public Inventory() {}
	public Inventory(int entityId, Date timeStamp, InventoryResourceCategory[] resourceCategories) { this.entityId = entityId; this.timeStamp = timeStamp; this.resourceCategories = resourceCategories; }
	public int getEntityId() { return entityId; }
	public Date getTimeStamp() { return timeStamp; }
	public Boolean getIncomplete() { return incomplete; }
	public Boolean getIsPowerOnState() { return isPowerOnState; }
	public InventoryResourceCategory[] getResourceCategories() { return resourceCategories; }
	public void setEntityId(int entityId) { this.entityId = entityId; }
	public void setTimeStamp(Date timeStamp) { this.timeStamp = timeStamp; }
	public void setIncomplete(Boolean incomplete) { this.incomplete = incomplete; }
	public void setIsPowerOnState(Boolean isPowerOnState) { this.isPowerOnState = isPowerOnState; }
	public void setResourceCategories(InventoryResourceCategory[] resourceCategories) { this.resourceCategories = resourceCategories; }
}
