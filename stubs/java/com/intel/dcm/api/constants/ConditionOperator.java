// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum ConditionOperator {
	GREATER_THAN(0), LESS_THAN(1);
	private final int value;
	ConditionOperator(int value) { this.value = value; }
	public int getValue() { return value; }
	public static ConditionOperator getType(int value) {
		for (ConditionOperator o : values()) {
			if (o.value == value) return o;
		}
		throw new IllegalArgumentException("No ConditionOperator with value " + value);
	}
}
