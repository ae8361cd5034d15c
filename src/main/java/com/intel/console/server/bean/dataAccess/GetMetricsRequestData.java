/*
 * Asks for metrics on one entity by id, metric type and an int period, with optional start and end
 * times kept as unparsed strings. Only the three String getters are annotated AntiXSSIt; the int
 * getters are not.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetMetricsRequestData extends BaseBean {
	private static final long serialVersionUID = 1436541165091064739L;
	private int entityId;
	private int period;
	private String metricType;
	private String startTime;
	private String endTime;

	/**
	 * The no-arg form leaves every field at its default (0 or null) for setter-based population.
	 */
	public GetMetricsRequestData() {
	}

	/**
	 * startTime and endTime stay null with this constructor, so callers that need a time range
	 * must set them separately.
	 */
	public GetMetricsRequestData(int entityId, String metricType, int period) {
		this.entityId = entityId;
		this.metricType = metricType;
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
	public String getMetricType() {
		return metricType;
	}

	public void setMetricType(String metricType) {
		this.metricType = metricType;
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
