// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class EntityDiscoverInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String address;
	private String name;
	private String deviceType;
	private String model;
	private String serialNumber;
	private String assetTag;
	private String connectorName;
	private String distinguishedName;
	private String nodeCaps;
	private String platformId;
	private String processorType;

	public EntityDiscoverInfo() {}
	public String getAddress() { return address; }
	public String getName() { return name; }
	public String getDeviceType() { return deviceType; }
	public String getModel() { return model; }
	public String getSerialNumber() { return serialNumber; }
	public String getAssetTag() { return assetTag; }
	public String getConnectorName() { return connectorName; }
	public String getDistinguishedName() { return distinguishedName; }
	public String getNodeCaps() { return nodeCaps; }
	public String getPlatformId() { return platformId; }
	public String getProcessorType() { return processorType; }
	public void setAddress(String address) { this.address = address; }
	public void setName(String name) { this.name = name; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
	public void setModel(String model) { this.model = model; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public void setAssetTag(String assetTag) { this.assetTag = assetTag; }
	public void setConnectorName(String connectorName) { this.connectorName = connectorName; }
	public void setDistinguishedName(String distinguishedName) { this.distinguishedName = distinguishedName; }
	public void setNodeCaps(String nodeCaps) { this.nodeCaps = nodeCaps; }
	public void setPlatformId(String platformId) { this.platformId = platformId; }
	public void setProcessorType(String processorType) { this.processorType = processorType; }
}
