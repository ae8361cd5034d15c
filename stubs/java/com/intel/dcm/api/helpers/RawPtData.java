// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class RawPtData implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date time;
	private int value;
	private int period;

	public RawPtData(Date time, int value, int period) { this.time = time; this.value = value; this.period = period; }
	public Date getTime() { return time; }
	public int getValue() { return value; }
	public int getPeriod() { return period; }
}
