// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class RemoteDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private String deviceName;
	private String portDetails;

	public RemoteDevice(int entityId, String deviceName, String portDetails) { this.entityId = entityId; this.deviceName = deviceName; this.portDetails = portDetails; }
	public int getEntityId() { return entityId; }
	public String displayDeviceName() { return deviceName; }
	public String displayPortDetails() { return portDetails; }
}
