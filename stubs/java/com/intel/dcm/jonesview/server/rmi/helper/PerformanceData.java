// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

public class PerformanceData implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date time;
	private int responseTime;
	private int throughput;

	public PerformanceData(Date time, int responseTime, int throughput) { this.time = time; this.responseTime = responseTime; this.throughput = throughput; }
	public Date getTime() { return time; }
	public int getResponseTime() { return responseTime; }
	public int getThroughput() { return throughput; }
}
