/*
 * The response of a utilization analysis. It carries a result type and a progress value as ints, a
 * timestamp, and two result arrays, one of low-utilization servers and one of power patterns.
 */
package com.intel.console.server.bean.dataMining;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class UtilAnalysisResponse extends BaseBean {
	private static final long serialVersionUID = 4819705566330292573L;

	/**
	 * The int codes have no meaning defined here. Both default to 0, and either array stays null
	 * until it is set.
	 */
	private int resultType;
	private int progress;
	/**
	 * The Date is kept by reference, so later changes to it show here.
	 */
	private Date timestamp;
	private LowUtilizationServer[] lowUtilizationServer;
	private PowerPattern[] powerPattern;

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public LowUtilizationServer[] getLowUtilizationServer() {
		return lowUtilizationServer;
	}

	public void setLowUtilizationServer(LowUtilizationServer[] lowUtilizationServer) {
		this.lowUtilizationServer = lowUtilizationServer;
	}

	public PowerPattern[] getPowerPattern() {
		return powerPattern;
	}

	public void setPowerPattern(PowerPattern[] powerPattern) {
		this.powerPattern = powerPattern;
	}
}
