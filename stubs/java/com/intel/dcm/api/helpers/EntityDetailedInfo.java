// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.intf.plugin.helpers.Property;
import java.io.Serializable;

public class EntityDetailedInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private Property[] entityProperty;

	public EntityDetailedInfo() {}
	public EntityDetailedInfo(int entityId, Property[] entityProperty) { this.entityId = entityId; this.entityProperty = entityProperty; }
	public int getEntityId() { return entityId; }
	public Property[] getEntityProperty() { return entityProperty; }
	public void setEntityId(int entityId) { this.entityId = entityId; }
	public void setEntityProperty(Property[] entityProperty) { this.entityProperty = entityProperty; }
}
