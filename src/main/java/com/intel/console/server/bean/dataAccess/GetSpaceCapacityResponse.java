/*
 * Reports space used as a double and space capacity as a long, both 0 until set. Nothing here
 * compares the two, so used may exceed capacity.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetSpaceCapacityResponse extends BaseBean {

	private static final long serialVersionUID = -8245113947769465882L;

	private double spaceUsed;
	private long spaceCapacity;

	public double getSpaceUsed() {
		return spaceUsed;
	}

	public void setSpaceUsed(double spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

	public long getSpaceCapacity() {
		return spaceCapacity;
	}

	public void setSpaceCapacity(long spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}

}
