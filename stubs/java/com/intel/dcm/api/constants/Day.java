// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum Day {
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;
}
