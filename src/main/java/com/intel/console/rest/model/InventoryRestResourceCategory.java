/*
 * A category reduced to its type and property array, used by InventoryRestDetails; it lacks the
 * name and resource list that the device variant carries.
 */
package com.intel.console.rest.model;

public class InventoryRestResourceCategory {
	private String categoryType;
	private InventoryRestProperty[] categoryProperties;

	public InventoryRestProperty[] getCategoryProperties() {
		return categoryProperties;
	}

	public String getCategoryType() {
		return categoryType;
	}

	public void setCategoryProperties(InventoryRestProperty[] categoryProperties) {
		this.categoryProperties = categoryProperties;
	}

	public void setCategoryType(String categoryType) {
		this.categoryType = categoryType;
	}
}
