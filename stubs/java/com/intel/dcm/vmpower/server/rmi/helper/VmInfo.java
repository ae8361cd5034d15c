// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.vmpower.server.rmi.helper;

import java.io.Serializable;

public class VmInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String ip;
	private double power;

	public VmInfo(String name, String ip, double power) { this.name = name; this.ip = ip; this.power = power; }
	public String getName() { return name; }
	public String getIp() { return ip; }
	public double getPower() { return power; }
}
