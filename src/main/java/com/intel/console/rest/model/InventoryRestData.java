/*
 * Adds to the inherited device counts a details object listing resource categories by type and
 * properties.
 */
package com.intel.console.rest.model;

public class InventoryRestData extends InventoryRestBaseCount {
	private InventoryRestDetails details;

	public InventoryRestDetails getDetails() {
		return details;
	}

	public void setDetails(InventoryRestDetails details) {
		this.details = details;
	}

}
