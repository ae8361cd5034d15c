// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PduSensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String serialNumber;
	private int value;
	private int valueUnitDivisor;

	public PduSensorData(String name, String serialNumber, int value, int valueUnitDivisor) {
		this.name = name;
		this.serialNumber = serialNumber;
		this.value = value;
		this.valueUnitDivisor = valueUnitDivisor;
	}
	public String getName() { return name; }
	public String getSerialNumber() { return serialNumber; }
	public int getValue() { return value; }
	public int getValueUnitDivisor() { return valueUnitDivisor; }
}
