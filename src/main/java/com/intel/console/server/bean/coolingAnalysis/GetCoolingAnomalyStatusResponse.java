/*
 * Wraps a CoolingAnomalyStatusData array that is null until set; unlike the other beans here, it
 * does not extend BaseBean.
 */
package com.intel.console.server.bean.coolingAnalysis;

public class GetCoolingAnomalyStatusResponse {
	private CoolingAnomalyStatusData[] status;

	public CoolingAnomalyStatusData[] getStatus() {
		return status;
	}

	public void setStatus(CoolingAnomalyStatusData[] status) {
		this.status = status;
	}
}
