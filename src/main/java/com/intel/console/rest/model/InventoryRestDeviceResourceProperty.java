/*
 * A single name/value pair of strings describing one property of an inventory resource; both
 * fields start null and change only through the setters.
 */
package com.intel.console.rest.model;

public class InventoryRestDeviceResourceProperty {
	private String resourcePropertyName;
	private String resourcePropertyValue;

	public String getResourcePropertyName() {
		return resourcePropertyName;
	}

	public void setResourcePropertyName(String resourcePropertyName) {
		this.resourcePropertyName = resourcePropertyName;
	}

	public String getResourcePropertyValue() {
		return resourcePropertyValue;
	}

	public void setResourcePropertyValue(String resourcePropertyValue) {
		this.resourcePropertyValue = resourcePropertyValue;
	}
}
