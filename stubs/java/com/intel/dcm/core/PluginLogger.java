// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginLogger {
	private static final Logger logger = LogManager.getLogger(PluginLogger.class);

	public static void warn(String message) { logger.warn(message); }
}
