// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class ServerCPUTelemetry implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private String name;
	private String assetTag;
	private String deviceModel;
	private Date time;
	private int sampleCount;
	private int sampleInterval;
	private CPUTelemetry[] cpuList;

	public ServerCPUTelemetry(int entityId, String name, String assetTag, String deviceModel, Date time, int sampleCount, int sampleInterval, CPUTelemetry[] cpuList) {
		this.entityId = entityId;
		this.name = name;
		this.assetTag = assetTag;
		this.deviceModel = deviceModel;
		this.time = time;
		this.sampleCount = sampleCount;
		this.sampleInterval = sampleInterval;
		this.cpuList = cpuList;
	}
	public int getEntityId() { return entityId; }
	public String getName() { return name; }
	public String getAssetTag() { return assetTag; }
	public String getDeviceModel() { return deviceModel; }
	public Date getTime() { return time; }
	public int getSampleCount() { return sampleCount; }
	public int getSampleInterval() { return sampleInterval; }
	public CPUTelemetry[] getCpuList() { return cpuList; }
}
