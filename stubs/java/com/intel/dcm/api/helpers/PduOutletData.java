// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PduOutletData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int index;
	private String state;
	private int load;
	private int power;
	private int voltage;

	public PduOutletData(int index, String state, int load, int power, int voltage) {
		this.index = index;
		this.state = state;
		this.load = load;
		this.power = power;
		this.voltage = voltage;
	}
	public int getIndex() { return index; }
	public String getState() { return state; }
	public int getLoad() { return load; }
	public int getPower() { return power; }
	public int getVoltage() { return voltage; }
}
