/*
 * Contract for counted items that can be flagged anomalous or normal.
 */
package com.intel.console.server.firmwareAnalysis;

public interface Detectable {
	public boolean IsAnomaly();
	public int count();
	public void setAnomaly();
	public void setNormally();
}
