/*
 * Adds device-level details, whose categories also carry resources, to the inherited total and
 * supported counts.
 */
package com.intel.console.rest.model;

public class InventoryRestDeviceData extends InventoryRestBaseCount {
	private InventoryRestDeviceDetails details;

	public InventoryRestDeviceDetails getDetails() {
		return details;
	}

	public void setDetails(InventoryRestDeviceDetails details) {
		this.details = details;
	}

}
