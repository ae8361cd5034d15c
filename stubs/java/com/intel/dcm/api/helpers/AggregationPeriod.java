// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class AggregationPeriod implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date start;
	private Date end;
	private int value;

	public AggregationPeriod(Date start, Date end, int value) { this.start = start; this.end = end; this.value = value; }
	public Date getStart() { return start; }
	public Date getEnd() { return end; }
	public int getValue() { return value; }
}
