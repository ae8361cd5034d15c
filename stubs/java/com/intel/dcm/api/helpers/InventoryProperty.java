// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class InventoryProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;

	public InventoryProperty() {}
	public InventoryProperty(String name, String value) { this.name = name; this.value = value; }
	public String getName() { return name; }
	public String getValue() { return value; }
	public void setName(String name) { this.name = name; }
	public void setValue(String value) { this.value = value; }
}
