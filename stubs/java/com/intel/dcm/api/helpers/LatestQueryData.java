// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.QueryType;
import java.io.Serializable;

public class LatestQueryData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private QueryType queryType;
	private RawPtData value;

	public LatestQueryData(int entityId, QueryType queryType, RawPtData value) { this.entityId = entityId; this.queryType = queryType; this.value = value; }
	public int getEntityId() { return entityId; }
	public QueryType getQueryType() { return queryType; }
	public RawPtData getValue() { return value; }
}
