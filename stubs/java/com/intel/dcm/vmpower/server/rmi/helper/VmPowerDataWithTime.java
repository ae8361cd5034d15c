// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.vmpower.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

public class VmPowerDataWithTime implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date time;
	private double power;

	public VmPowerDataWithTime(Date time, double power) { this.time = time; this.power = power; }
	public Date getTime() { return time; }
	public double getPower() { return power; }
}
