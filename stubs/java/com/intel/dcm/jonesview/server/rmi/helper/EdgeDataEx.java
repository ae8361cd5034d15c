// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

public class EdgeDataEx implements Serializable {
	private static final long serialVersionUID = 1L;
	private int from;
	private int to;
	private long count;

	public EdgeDataEx(int from, int to, long count) { this.from = from; this.to = to; this.count = count; }
	public int getFrom() { return from; }
	public int getTo() { return to; }
	public long getCount() { return count; }
}
