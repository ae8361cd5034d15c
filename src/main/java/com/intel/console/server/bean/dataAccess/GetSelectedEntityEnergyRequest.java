/*
 * Asks for energy figures for a time type given as a string, plus a refresh flag. Only the
 * timeType getter is annotated AntiXSSIt, and the no-arg constructor leaves timeType null and
 * refresh false.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetSelectedEntityEnergyRequest extends BaseBean {

	private static final long serialVersionUID = -1079925208634440750L;

	private String timeType;
	private boolean refresh;

	public GetSelectedEntityEnergyRequest() {
	}

	public GetSelectedEntityEnergyRequest(String timeType, boolean refresh) {
		this.timeType = timeType;
		this.refresh = refresh;
	}

	@AntiXSSIt
	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	/**
	 * The boolean getter uses the get prefix rather than is, so anything that looks for isRefresh
	 * will not find it.
	 */
	public boolean getRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

}
