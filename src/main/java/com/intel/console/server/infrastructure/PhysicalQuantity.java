/*
 * Lists the two quantities, power and thermal, that callers can choose between.
 */
package com.intel.console.server.infrastructure;

public enum PhysicalQuantity {
	POWER, THERMAL
}
