// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.MetricType;
import java.io.Serializable;

public class LatestMetricData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private MetricType metricType;
	private RawPtData value;

	public LatestMetricData(int entityId, MetricType metricType, RawPtData value) { this.entityId = entityId; this.metricType = metricType; this.value = value; }
	public int getEntityId() { return entityId; }
	public MetricType getMetricType() { return metricType; }
	public RawPtData getValue() { return value; }
}
