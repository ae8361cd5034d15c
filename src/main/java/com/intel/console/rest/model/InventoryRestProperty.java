/*
 * One name/value pair inside a category's property array. Both parts are strings, so any numeric
 * value must be turned into text by the caller; nothing here parses or validates them.
 */
package com.intel.console.rest.model;

public class InventoryRestProperty {
	private String categoryPropertyName;
	private String categoryPropertyValue;

	public String getCategoryPropertyName() {
		return categoryPropertyName;
	}

	public void setCategoryPropertyName(String categoryPropertyName) {
		this.categoryPropertyName = categoryPropertyName;
	}

	public String getCategoryPropertyValue() {
		return categoryPropertyValue;
	}

	public void setCategoryPropertyValue(String categoryPropertyValue) {
		this.categoryPropertyValue = categoryPropertyValue;
	}
}
