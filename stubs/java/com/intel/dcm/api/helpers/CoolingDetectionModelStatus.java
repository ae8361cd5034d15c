// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class CoolingDetectionModelStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private String state;
	private Date builtTime;

	public CoolingDetectionModelStatus(int entityId, String state, Date builtTime) { this.entityId = entityId; this.state = state; this.builtTime = builtTime; }
	public int getEntityId() { return entityId; }
	public String getState() { return state; }
	public Date getBuiltTime() { return builtTime; }
}
