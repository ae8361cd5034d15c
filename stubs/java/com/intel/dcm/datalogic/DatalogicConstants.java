// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.datalogic;

public class DatalogicConstants {
	public enum ValueType { }
}
