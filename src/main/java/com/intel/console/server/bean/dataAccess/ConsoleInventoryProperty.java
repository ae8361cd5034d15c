/*
 * Inventory property with a name, a value, an optional localized label and a flag marking it as a
 * child property. Its natural order puts top-level properties before child ones, then compares
 * their labels case-insensitively.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Comparator;

public class ConsoleInventoryProperty implements Comparable<ConsoleInventoryProperty> {
	private String name;
	private String localizedName;
	private String value;
	private boolean childProperty;

	public ConsoleInventoryProperty() {
	}
	public ConsoleInventoryProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public ConsoleInventoryProperty(String localizedName, String name, String value) {
		this.localizedName = localizedName;
		this.name = name;
		this.value = value;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLocalizedName() {
		return localizedName;
	}
	public void setLocalizedName(String localizedName) {
		this.localizedName = localizedName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isChildProperty() {
		return childProperty;
	}
	public void setChildProperty(boolean childProperty) {
		this.childProperty = childProperty;
	}
	@Override
	public int compareTo(ConsoleInventoryProperty o) {
		if (childProperty != o.childProperty) {
			// A child property returns 1 and sorts after any non-child one, whatever their names.
			return childProperty ? 1 : -1;
		}
		// Each side uses its localized name when present and its name otherwise. A null label
		// sorts first, and "cpu" against "CPU" returns 0.
		return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(localizedName != null ? localizedName : name,
				o.localizedName != null ? o.localizedName : o.name);
	}
}
