/*
 * Holds eight text fields that describe one device found by discovery. Each field is read and
 * written through a plain getter and setter with no checks, so any value, null included, is stored
 * and returned as given. The class's package falls under the com.intel.console. prefix that
 * InputFilter.sanitizeObj treats as project beans, so an instance passed there has these String
 * fields stripped in place.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.BaseBean;

public class SSDPDiscoverInfo extends BaseBean {
	/**
	 * A fixed serial version keeps serialized instances readable across builds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 59339161485115117L;

	private String address;
	private String udn;
	private String deviceType;
	private String friendlyName;
	private String manufacturer;
	private String model;
	private String modelDesc;
	private String serialNumber;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUdn() {
		return udn;
	}

	public void setUdn(String udn) {
		this.udn = udn;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getModelDesc() {
		return modelDesc;
	}

	public void setModelDesc(String modelDesc) {
		this.modelDesc = modelDesc;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
