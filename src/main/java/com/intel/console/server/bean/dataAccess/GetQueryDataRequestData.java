/*
 * Asks for query data on one entity by id, query type and an int period, with optional start and
 * end times kept as unparsed strings. Only the three String getters are annotated AntiXSSIt; the
 * int getters are not.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetQueryDataRequestData extends BaseBean {
	private static final long serialVersionUID = -7179183526401012240L;
	private int entityId;
	private int period;
	private String queryType;
	private String startTime;
	private String endTime;

	/**
	 * The no-arg form leaves every field at its default (0 or null) for setter-based population.
	 */
	public GetQueryDataRequestData() {
	}

	/**
	 * startTime and endTime stay null with this constructor and must be set separately when a
	 * range is wanted.
	 */
	public GetQueryDataRequestData(int entityId, String queryType, int period) {
		this.entityId = entityId;
		this.queryType = queryType;
		this.period = period;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	@AntiXSSIt
	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	@AntiXSSIt
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	@AntiXSSIt
	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
