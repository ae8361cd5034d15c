/*
 * Pairs a list of per-category fault statistics with a device health statistics response in one
 * bean. The only constructor takes both values and keeps them by reference; passing null simply
 * stores null.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

import java.util.List;

public class HealthSummaryData extends BaseBean {

	private static final long serialVersionUID = -6783070651838961974L;
	
	private List<ServerCategoryFaultStat> faults;
    private GetDeviceHealthStatResponse stat;

    public HealthSummaryData(List<ServerCategoryFaultStat> faults,
    		GetDeviceHealthStatResponse stat) {
        this.faults = faults;
        this.stat = stat;
    }

	public List<ServerCategoryFaultStat> getFaults() {
		return faults;
	}

	public void setFaults(List<ServerCategoryFaultStat> faults) {
		this.faults = faults;
	}

	public GetDeviceHealthStatResponse getStat() {
		return stat;
	}

	public void setStat(GetDeviceHealthStatResponse stat) {
		this.stat = stat;
	}
    
	
	
}
