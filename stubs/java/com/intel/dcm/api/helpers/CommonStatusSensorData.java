// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class CommonStatusSensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private String enumType;
	private String description;

	public CommonStatusSensorData(String name, String value, String enumType, String description) {
		this.name = name;
		this.value = value;
		this.enumType = enumType;
		this.description = description;
	}
	public String getName() { return name; }
	public String getValue() { return value; }
	public String getEnumType() { return enumType; }
	public String getDescription() { return description; }
}
