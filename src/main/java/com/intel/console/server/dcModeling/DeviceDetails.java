/*
 * Plain property holder for one device's id, IP address, serial number, type, model and
 * capability, with a getter and setter for each and no validation; unset fields read as 0 for
 * deviceId and null for the rest.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IpString;

public class DeviceDetails extends BaseBean {
	/**
	 * Only matters for Java serialization: changing it makes previously serialized instances
	 * incompatible with this class.
	 */
	private static final long serialVersionUID = 8449644918449670272L;

	private int deviceId;
	private IpString ipAddress;
	private String serialNumber;
	private String deviceType;
	private String deviceModel;
	private String capability;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public IpString getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(IpString ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getCapability() {
		return capability;
	}

	public void setCapability(String capability) {
		this.capability = capability;
	}
}
