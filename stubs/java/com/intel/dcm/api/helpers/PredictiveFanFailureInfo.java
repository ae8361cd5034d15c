// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class PredictiveFanFailureInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private Date time;
	private PredictiveFanFailureSensorData[] data;

	public PredictiveFanFailureInfo(int entityId, Date time, PredictiveFanFailureSensorData[] data) { this.entityId = entityId; this.time = time; this.data = data; }
	public int getEntityId() { return entityId; }
	public Date getTime() { return time; }
	public PredictiveFanFailureSensorData[] getData() { return data; }
}
