/*
 * Names a server model and an age in quarters for a power distribution query. The age starts at
 * Integer.MIN_VALUE rather than 0.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetServerPowerDistributionRequest extends BaseBean {
	private static final long serialVersionUID = 7889856086600346703L;

	private String model;
	/**
	 * The sentinel lets an unset age be told apart from a real age of 0 quarters.
	 */
	private int ageInQuarter = Integer.MIN_VALUE;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getAgeInQuarter() {
		return ageInQuarter;
	}

	public void setAgeInQuarter(int ageInQuarter) {
		this.ageInQuarter = ageInQuarter;
	}

}
