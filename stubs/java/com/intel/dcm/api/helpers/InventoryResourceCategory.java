// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class InventoryResourceCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String type;
	private InventoryProperty[] properties;
	private InventoryResource[] resources;

	public InventoryResourceCategory() {}
	public String getName() { return name; }
	public String getType() { return type; }
	public InventoryProperty[] getProperties() { return properties; }
	public InventoryResource[] getResources() { return resources; }
	public void setName(String name) { this.name = name; }
	public void setType(String type) { this.type = type; }
	public void setProperties(InventoryProperty[] properties) { this.properties = properties; }
	public void setResources(InventoryResource[] resources) { this.resources = resources; }
}
