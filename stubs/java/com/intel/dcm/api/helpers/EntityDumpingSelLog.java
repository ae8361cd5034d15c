// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class EntityDumpingSelLog implements Serializable {
	private static final long serialVersionUID = 1L;
	private LogEntry[] logArray;

	public EntityDumpingSelLog(LogEntry[] logArray) { this.logArray = logArray; }
	public LogEntry[] getLogArray() { return logArray; }
}
