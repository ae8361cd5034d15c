/*
 * Reports power capacity as a long and power used as a double, both 0 until set. Nothing here
 * compares the two, so used may exceed capacity without complaint.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetPowerCapacityResponse extends BaseBean {

	private static final long serialVersionUID = -4397355685331951681L;

	private long powerCapacity;

	private double powerUsed;

	public long getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public double getPowerUsed() {
		return powerUsed;
	}

	public void setPowerUsed(double powerUsed) {
		this.powerUsed = powerUsed;
	}

}
