// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class InventoryResource implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String instanceId;
	private String name;
	private String type;
	private String[] contains;
	private InventoryProperty[] properties;

	public InventoryResource() {}
	public String getId() { return id; }
	public String getInstanceId() { return instanceId; }
	public String getName() { return name; }
	public String getType() { return type; }
	public String[] getContains() { return contains; }
	public InventoryProperty[] getProperties() { return properties; }
	public void setId(String id) { this.id = id; }
	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
	public void setName(String name) { this.name = name; }
	public void setType(String type) { this.type = type; }
	public void setContains(String[] contains) { this.contains = contains; }
	public void setProperties(InventoryProperty[] properties) { this.properties = properties; }
}
