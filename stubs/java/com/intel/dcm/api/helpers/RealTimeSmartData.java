// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class RealTimeSmartData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String deviceModel;
	private String serialNumber;
	private String firmwareVersion;
	private String userCapacity;
	private String sectorSize;
	private String rotationRate;
	private SmartAttribute[] attributes;

	public RealTimeSmartData() {}
	public String getDeviceModel() { return deviceModel; }
	public String getSerialNumber() { return serialNumber; }
	public String getFirmwareVersion() { return firmwareVersion; }
	public String getUserCapacity() { return userCapacity; }
	public String getSectorSize() { return sectorSize; }
	public String getRotationRate() { return rotationRate; }
	public SmartAttribute[] getAttributes() { return attributes; }
	public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
	public void setUserCapacity(String userCapacity) { this.userCapacity = userCapacity; }
	public void setSectorSize(String sectorSize) { this.sectorSize = sectorSize; }
	public void setRotationRate(String rotationRate) { this.rotationRate = rotationRate; }
	public void setAttributes(SmartAttribute[] attributes) { this.attributes = attributes; }
}
