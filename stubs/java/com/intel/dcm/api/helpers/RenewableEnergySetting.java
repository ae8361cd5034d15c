// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class RenewableEnergySetting implements Serializable {
	private static final long serialVersionUID = 1L;
	private double lowCefThreshold;
	private double highCefThreshold;
	private double lowRenewableRatio;
	private double mediumRenewableRatio;
	private double highRenewableRatio;

	public RenewableEnergySetting() {}
	public double getLowCefThreshold() { return lowCefThreshold; }
	public double getHighCefThreshold() { return highCefThreshold; }
	public double getLowRenewableRatio() { return lowRenewableRatio; }
	public double getMediumRenewableRatio() { return mediumRenewableRatio; }
	public double getHighRenewableRatio() { return highRenewableRatio; }
	public void setLowCefThreshold(double lowCefThreshold) { this.lowCefThreshold = lowCefThreshold; }
	public void setHighCefThreshold(double highCefThreshold) { this.highCefThreshold = highCefThreshold; }
	public void setLowRenewableRatio(double lowRenewableRatio) { this.lowRenewableRatio = lowRenewableRatio; }
	public void setMediumRenewableRatio(double mediumRenewableRatio) { this.mediumRenewableRatio = mediumRenewableRatio; }
	public void setHighRenewableRatio(double highRenewableRatio) { this.highRenewableRatio = highRenewableRatio; }
}
