// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class HealthData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private Date timeStamp;
	private HealthRawData[] healthRawData;

	public HealthData(int entityId, Date timeStamp, HealthRawData[] healthRawData) { this.entityId = entityId; this.timeStamp = timeStamp; this.healthRawData = healthRawData; }
	public int getEntityId() { return entityId; }
	public Date getTimeStamp() { return timeStamp; }
	public HealthRawData[] getHealthRawData() { return healthRawData; }
}
