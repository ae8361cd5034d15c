// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class UtilizationMetric implements Serializable {
	private static final long serialVersionUID = 1L;
	private int sampleNumber;
	private double averageUtil;
	private double percentileUtil;

	public UtilizationMetric(int sampleNumber, double averageUtil, double percentileUtil) { this.sampleNumber = sampleNumber; this.averageUtil = averageUtil; this.percentileUtil = percentileUtil; }
	public int getSampleNumber() { return sampleNumber; }
	public double getAverageUtil() { return averageUtil; }
	public double getPercentileUtil() { return percentileUtil; }
}
