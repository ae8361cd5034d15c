// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum ContactSensorStatusType {
	CLOSED(0), OPEN(1);
	private final double doubleValue;
	ContactSensorStatusType(double doubleValue) { this.doubleValue = doubleValue; }
	public double getDoubleValue() { return doubleValue; }
	public static ContactSensorStatusType valueOfString(String s) { return valueOf(s.trim().toUpperCase()); }
}
