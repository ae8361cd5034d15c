/*
 * Describes one inventory category for a device: a type, a name, the category's own name/value
 * properties, and the resources that belong to it. Unlike InventoryRestResourceCategory, it adds
 * the name and the resource array. Both arrays are held by reference, and all fields are null
 * until set.
 */
package com.intel.console.rest.model;

public class InventoryRestDeviceResourceCategory {
	private String categoryType;
	private String categoryName;
	
	private InventoryRestProperty[] categoryProperties;
	private InventoryRestDeviceResource[] categoryResources;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public InventoryRestDeviceResource[] getCategoryResources() {
		return categoryResources;
	}

	public void setCategoryResources(InventoryRestDeviceResource[] categoryResources) {
		this.categoryResources = categoryResources;
	}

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
