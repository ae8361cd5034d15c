/*
 * Holds the array of resource categories for an inventory response; the array is stored and
 * returned by reference without copying.
 */
package com.intel.console.rest.model;

public class InventoryRestDetails {
	private InventoryRestResourceCategory[] resourceCategories;

	public InventoryRestResourceCategory[] getResourceCategories() {
		return resourceCategories;
	}

	public void setResourceCategories(InventoryRestResourceCategory[] resourceCategories) {
		this.resourceCategories = resourceCategories;
	}

}
