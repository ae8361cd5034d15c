// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum LeakSensorStatusType {
	NORMAL(0), LEAK(1);
	private final double doubleValue;
	LeakSensorStatusType(double doubleValue) { this.doubleValue = doubleValue; }
	public double getDoubleValue() { return doubleValue; }
	public static LeakSensorStatusType valueOfString(String s) { return valueOf(s.trim().toUpperCase()); }
}
