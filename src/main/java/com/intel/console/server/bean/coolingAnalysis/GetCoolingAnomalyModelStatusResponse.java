/*
 * Wraps an array of CoolingAnomalyModelStatusData that stays null until setStatus stores it, and
 * is then returned by reference.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetCoolingAnomalyModelStatusResponse extends BaseBean {
	private static final long serialVersionUID = -815177944271477726L;
	
	private CoolingAnomalyModelStatusData[] status;

	public CoolingAnomalyModelStatusData[] getStatus() {
		return status;
	}

	public void setStatus(CoolingAnomalyModelStatusData[] status) {
		this.status = status;
	}
	
	
	
	

}
