// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class SmartAttribute implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private long value;
	private long threshold;
	private long raw;

	public SmartAttribute() {}
	public int getId() { return id; }
	public String getName() { return name; }
	public long getValue() { return value; }
	public long getThreshold() { return threshold; }
	public long getRaw() { return raw; }
	public void setId(int id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setValue(long value) { this.value = value; }
	public void setThreshold(long threshold) { this.threshold = threshold; }
	public void setRaw(long raw) { this.raw = raw; }
}
