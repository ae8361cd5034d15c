// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class LogEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public int seq;
	public String createTime;
	public String platform;
	public String logMessageSeverity;
	public String logMessageBody;
	public String rawRedfishLogBody;

	public LogEntry() {}
}
