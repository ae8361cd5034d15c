// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class UPSBypassEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private int index;
	private int power;
	private int voltage;
	private int current;

	public UPSBypassEntry(int index, int power, int voltage, int current) {
		this.index = index;
		this.power = power;
		this.voltage = voltage;
		this.current = current;
	}
	public int getIndex() { return index; }
	public int getPower() { return power; }
	public int getVoltage() { return voltage; }
	public int getCurrent() { return current; }
}
