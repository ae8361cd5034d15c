// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

import java.io.Serializable;

public class BladeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String serviceTag;
	public String generation;
	public String slotName;
	public String IPAddress;
	public String MACAddress;
	public String model;
	public String hostName;
	public String dnsName;
	public int masterSlotNumber;
	public Integer[] slotNumber;
	public String distinguishedName;
	public String serialNumber;

	public BladeInfo() {}
}
