// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

public enum SeverityLevel {
	INFORMATIVE, WARNING, ERROR, CRITICAL, CUSTOM;
}
