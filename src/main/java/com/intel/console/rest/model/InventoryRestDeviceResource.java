/*
 * Holds one inventory resource of a device: a name, a type and an array of name/value properties,
 * each an InventoryRestDeviceResourceProperty; the class only stores what its setters are given.
 */
package com.intel.console.rest.model;

public class InventoryRestDeviceResource {
	private String resourceName;
	private String resourceType;
	/**
	 * Kept by reference, so changes to the array after setting show through the getter.
	 */
	private InventoryRestDeviceResourceProperty[] resourceProperties;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public InventoryRestDeviceResourceProperty[] getResourceProperties() {
		return resourceProperties;
	}

	public void setResourceProperties(InventoryRestDeviceResourceProperty[] resourceProperties) {
		this.resourceProperties = resourceProperties;
	}
}
