// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

public class JvHistogram implements Serializable {
	private static final long serialVersionUID = 1L;
	private int[] bounds;
	private long[] counts;

	public JvHistogram(int[] bounds, long[] counts) { this.bounds = bounds; this.counts = counts; }
	public int[] getBounds() { return bounds; }
	public long[] getCounts() { return counts; }
}
