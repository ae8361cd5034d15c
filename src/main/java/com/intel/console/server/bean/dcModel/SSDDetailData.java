/*
 * Holds the SMART data for one SSD together with figures for bytes written, endurance, power time,
 * life estimates and warranty.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.api.helpers.RealTimeSmartData;

public class SSDDetailData extends BaseBean {
	private static final long serialVersionUID = -3119317884308384652L;

	private RealTimeSmartData smartData;
	
	/**
	 * The numeric fields start at -1, so any value a setter never wrote reads back as -1 rather
	 * than 0, while smartData starts null. Bytes written and endurance are longs, and the other
	 * four are doubles.
	 */
	private long bytesWritten = -1;
	private long endurance = -1;
	private double powerTime = -1;
	
	private double totalEstimation = -1;
	private double remainingEstimation = -1;
	private double warranty = -1;
	
	public RealTimeSmartData getSmartData() {
		return smartData;
	}
	public void setSmartData(RealTimeSmartData smartData) {
		this.smartData = smartData;
	}
	public long getBytesWritten() {
		return bytesWritten;
	}
	public void setBytesWritten(long bytesWritten) {
		this.bytesWritten = bytesWritten;
	}
	public long getEndurance() {
		return endurance;
	}
	public void setEndurance(long endurance) {
		this.endurance = endurance;
	}
	public double getPowerTime() {
		return powerTime;
	}
	public void setPowerTime(double powerTime) {
		this.powerTime = powerTime;
	}
	public double getTotalEstimation() {
		return totalEstimation;
	}
	public void setTotalEstimation(double totalEstimation) {
		this.totalEstimation = totalEstimation;
	}
	public double getRemainingEstimation() {
		return remainingEstimation;
	}
	public void setRemainingEstimation(double remainingEstimation) {
		this.remainingEstimation = remainingEstimation;
	}
	public double getWarranty() {
		return warranty;
	}
	public void setWarranty(double warranty) {
		this.warranty = warranty;
	}
}
