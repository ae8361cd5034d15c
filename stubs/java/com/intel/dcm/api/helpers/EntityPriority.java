// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.PriorityLevel;
import java.io.Serializable;

public class EntityPriority implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private PriorityLevel priority;

	public EntityPriority(int entityId, PriorityLevel priority) { this.entityId = entityId; this.priority = priority; }
	public int getEntityId() { return entityId; }
	public PriorityLevel getPriority() { return priority; }
}
