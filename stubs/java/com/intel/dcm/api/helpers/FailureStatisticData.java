// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class FailureStatisticData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private String entityName;
	private String componentModel;
	private double failureCount;
	private int nodeCount;
	private int totalSampleCount;

	public FailureStatisticData(int entityId, String entityName, String componentModel, double failureCount, int nodeCount, int totalSampleCount) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.componentModel = componentModel;
		this.failureCount = failureCount;
		this.nodeCount = nodeCount;
		this.totalSampleCount = totalSampleCount;
	}
	public int getEntityId() { return entityId; }
	public String getEntityName() { return entityName; }
	public String getComponentModel() { return componentModel; }
	public double getFailureCount() { return failureCount; }
	public int getNodeCount() { return nodeCount; }
	public int getTotalSampleCount() { return totalSampleCount; }
}
