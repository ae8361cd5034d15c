package com.intel.console.server.bean.powermodel;

import com.intel.console.server.bean.BaseBean;

/**
 * java bean for predict power response
 *
 */
public class PredictPowerRes extends BaseBean
{
	private static final long serialVersionUID = -3813387362431381827L;
	
	/**
	 * Power travels as a String, not a number, so any formatting is fixed by whoever sets it.
	 */
	private String power;
	/**
	 * Both carbon emission bounds start at -1, which tells a reader they were never set; callers
	 * should test for -1 before using them.
	 */
	private long minCarbonEmission = -1;
	private long maxCarbonEmission = -1;
	
	/**
	 * @return power
	 */
	public String getPower()
	{
		return power;
	}
	
	/**
	 * @param power
	 */
	public void setPower(String power)
	{
		this.power = power;
	}

	/**
	 * @return minCarbonEmission
	 */
	public long getMinCarbonEmission() {
		return minCarbonEmission;
	}

	/**
	 * @param minCarbonEmission the minCarbonEmission to set
	 */
	public void setMinCarbonEmission(long minCarbonEmission) {
		this.minCarbonEmission = minCarbonEmission;
	}

	/**
	 * @return maxCarbonEmission
	 */
	public long getMaxCarbonEmission() {
		return maxCarbonEmission;
	}

	/**
	 * @param maxCarbonEmission the maxCarbonEmission to set
	 */
	public void setMaxCarbonEmission(long maxCarbonEmission) {
		this.maxCarbonEmission = maxCarbonEmission;
	}

}
