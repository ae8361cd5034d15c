/*
 * Holds the parameters of a trending-metrics request: an entity id, a time page number and a time
 * type string, each stored and returned as given. Unset ints read 0 and timeType reads null.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetTrendingMetricsRequestData extends BaseBean {

	private static final long serialVersionUID = -1136341548112269909L;
	
	private int entityId;
	private int timePage;
	private String timeType;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	@AntiXSSIt
	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public int getTimePage() {
		return timePage;
	}

	public void setTimePage(int timePage) {
		this.timePage = timePage;
	}
}
