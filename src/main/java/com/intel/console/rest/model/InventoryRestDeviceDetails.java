/*
 * Holds the array of device resource categories that InventoryRestDeviceData exposes as its
 * details; the array is kept by reference.
 */
package com.intel.console.rest.model;

public class InventoryRestDeviceDetails {

	private InventoryRestDeviceResourceCategory[] resourceCategories;

	public InventoryRestDeviceResourceCategory[] getResourceCategories() {
		return resourceCategories;
	}

	public void setResourceCategories(InventoryRestDeviceResourceCategory[] resourceCategories) {
		this.resourceCategories = resourceCategories;
	}
}
