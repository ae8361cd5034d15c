/*
 * A series of data points tagged with a data-type string, plus two flags, one for PDU power and
 * one for CDU power.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.dcm.api.helpers.PtData;

public class TrendingData {
	private String dataType;
	private PtData[] ptDatas;
	/**
	 * Both flags default to false and are set independently, so both may be true at once.
	 */
	private boolean resetAsPDUPower;
	private boolean resetAsCDUPower;

	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public PtData[] getPtDatas() {
		return ptDatas;
	}
	public void setPtDatas(PtData[] ptDatas) {
		this.ptDatas = ptDatas;
	}
	public boolean isResetAsPDUPower() {
		return resetAsPDUPower;
	}
	public void setResetAsPDUPower(boolean resetAsPDUPower) {
		this.resetAsPDUPower = resetAsPDUPower;
	}
	public boolean isResetAsCDUPower() {
		return resetAsCDUPower;
	}
	public void setResetAsCDUPower(boolean resetAsCDUPower) {
		this.resetAsCDUPower = resetAsCDUPower;
	}
}
