// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.datalogic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataLogic {
	public static final Logger logger = LogManager.getLogger(DataLogic.class);
}
