/*
 * Returns peak and idle power values as string arrays for one model and age, stamped with a Date.
 * The arrays and the Date are stored by reference.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class GetServerPowerDistributionResponse extends BaseBean {
	private static final long serialVersionUID = -3678070707961697363L;

	private String model;
	private int ageInQuarter;
	private Date timestamp;
	/**
	 * Nothing here requires peakPowers and idlePowers to have the same length or to be non-null;
	 * the values are strings that this bean never parses.
	 */
	private  String[] peakPowers;
	private  String[] idlePowers;
	
	public String[] getPeakPowers() {
		return peakPowers;
	}

	public void setPeakPowers(String[] peakPowers) {
		this.peakPowers = peakPowers;
	}

	public String[] getIdlePowers() {
		return idlePowers;
	}

	public void setIdlePowers(String[] idlePowers) {
		this.idlePowers = idlePowers;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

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
