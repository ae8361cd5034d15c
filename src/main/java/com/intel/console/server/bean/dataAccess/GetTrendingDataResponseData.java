/*
 * Carries trending results for one entity: its identity and device type, four time bounds (aligned
 * and window begin/end), an array of TrendingData and two capability flags. The four Date setters
 * copy the incoming timestamp into a fresh Date, while the getters and the datas array hand out
 * the stored objects themselves.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.Date;

public class GetTrendingDataResponseData extends BaseBean {
	private static final long serialVersionUID = 4525492146598839465L;
	private int entityId;
	private String deviceType;
	private String entityName;
	private Date alignedBegin;
	private            Date alignedEnd;
	private            Date windowBegin;
	private            Date windowEnd;
	private TrendingData[] datas;
	private boolean hasCUPSCap;
	private boolean hasHumidityCap;

	public Date getAlignedBegin () {
		return alignedBegin;
	}

	/**
	 * Copies the millisecond time of value into a new Date, so later changes to the caller's
	 * object don't move the stored bound; a null value throws NullPointerException at
	 * value.getTime(). The other three Date setters follow the same pattern.
	 */
	public void setAlignedBegin (final Date value) {
		alignedBegin = new Date();
		alignedBegin.setTime(value.getTime());
	}

	public Date getAlignedEnd () {
		return alignedEnd;
	}

	public void setAlignedEnd (final Date value) {
		alignedEnd = new Date();
		alignedEnd.setTime(value.getTime());
	}

	public Date getWindowBegin () {
		return windowBegin;
	}

	public void setWindowBegin (final Date value) {
		windowBegin = new Date();
		windowBegin.setTime(value.getTime());
	}

	public Date getWindowEnd () {
		return windowEnd;
	}

	public void setWindowEnd (final Date value) {

		windowEnd = new Date();
		windowEnd.setTime(value.getTime());
	}

	public TrendingData[] getDatas () {
		return datas;
	}

	/**
	 * Unlike the dates, the array is kept by reference, so edits to its elements after this call
	 * are visible through getDatas.
	 */
	public void setDatas (final TrendingData[] value) {
		datas = value;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}


	@AntiXSSIt
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public boolean isHasCUPSCap() {
		return hasCUPSCap;
	}

	public void setHasCUPSCap(boolean hasCUPSCap) {
		this.hasCUPSCap = hasCUPSCap;
	}

	public boolean isHasHumidityCap() {
		return hasHumidityCap;
	}

	public void setHasHumidityCap(boolean hasHumidityCap) {
		this.hasHumidityCap = hasHumidityCap;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

}
