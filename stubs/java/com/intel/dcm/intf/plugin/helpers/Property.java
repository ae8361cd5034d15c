// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

import java.io.Serializable;

public class Property implements Serializable {
	private static final long serialVersionUID = 1L;
	private EntityProperty name;
	private String value;

	public Property() {}
	public Property(EntityProperty name, String value) { this.name = name; this.value = value; }
	public EntityProperty getName() { return name; }
	public String getValue() { return value; }
	public void setName(EntityProperty name) { this.name = name; }
	public void setValue(String value) { this.value = value; }
}
