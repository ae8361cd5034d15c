// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class StorageDevicePowerProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String vendor;
	private String series;
	private String model;
	private int typicalPower;
	private String otherPowerInfo;

	public StorageDevicePowerProfile() {}
	public int getId() { return id; }
	public String getVendor() { return vendor; }
	public String getSeries() { return series; }
	public String getModel() { return model; }
	public int getTypicalPower() { return typicalPower; }
	public String getOtherPowerInfo() { return otherPowerInfo; }
	public void setId(int id) { this.id = id; }
	public void setVendor(String vendor) { this.vendor = vendor; }
	public void setSeries(String series) { this.series = series; }
	public void setModel(String model) { this.model = model; }
	public void setTypicalPower(int typicalPower) { this.typicalPower = typicalPower; }
	public void setOtherPowerInfo(String otherPowerInfo) { this.otherPowerInfo = otherPowerInfo; }
}
