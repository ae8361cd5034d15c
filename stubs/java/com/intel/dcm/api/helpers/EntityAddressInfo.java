// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class EntityAddressInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ip;
	private String serialNumber;

	public EntityAddressInfo() {}
	public String getIp() { return ip; }
	public String getSerialNumber() { return serialNumber; }
	public void setIp(String ip) { this.ip = ip; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
}
