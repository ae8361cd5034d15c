// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class PtData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private Date time;
	private long value64;

	public PtData() {}
	public PtData(int entityId, Date time, long value64) { this.entityId = entityId; this.time = time; this.value64 = value64; }
	public int getEntityId() { return entityId; }
	public Date getTime() { return time; }
	public long getValue64() { return value64; }
	public void setEntityId(int entityId) { this.entityId = entityId; }
	public void setTime(Date time) { this.time = time; }
	public void setValue64(long value64) { this.value64 = value64; }
}
