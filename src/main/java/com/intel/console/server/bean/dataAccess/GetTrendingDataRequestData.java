/*
 * Holds the parameters of a request for trending data on one entity: an entity id, a last trending
 * time, a time page and time type, a power flag, an array of data types and a config string. Each
 * field is filled by its setter and read back unchanged, with no validation or defaulting beyond
 * Java's own (0, false, null).
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.Date;

public class GetTrendingDataRequestData extends BaseBean {
	

	private static final long serialVersionUID = 8506597418177284961L;
	private int entityId;
	private Date lastTrendingTime;
	private int timePage;
	private String timeType;
	private boolean isPower;

	/**
	 * The array is stored and returned by reference, so changes the caller makes after
	 * setDataTypes show through here.
	 */
	private String[] dataTypes;
	private String idConfig;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public Date getLastTrendingTime() {
		return lastTrendingTime;
	}

	public void setLastTrendingTime(Date lastTrendingTime) {
		this.lastTrendingTime = lastTrendingTime;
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

	public boolean getIsPower() {
		return isPower;
	}

	public void setIsPower(boolean isPower) {
		this.isPower = isPower;
	}

	@AntiXSSIt
	public String[] getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(String[] dataTypes) {
		this.dataTypes = dataTypes;
	}
	
	@AntiXSSIt
	public String getIdConfig() {
		return idConfig;
	}

	public void setIdConfig(String idConfig) {
		this.idConfig = idConfig;
	}

}
