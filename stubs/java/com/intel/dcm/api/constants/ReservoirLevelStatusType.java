// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum ReservoirLevelStatusType {
	NORMAL(0), LOW(1);
	private final double doubleValue;
	ReservoirLevelStatusType(double doubleValue) { this.doubleValue = doubleValue; }
	public double getDoubleValue() { return doubleValue; }
	public static ReservoirLevelStatusType valueOfString(String s) { return valueOf(s.trim().toUpperCase()); }
}
