/*
 * Category of inventory resources holding its own properties and the resources in it. Categories
 * sort by name, falling back to type.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Comparator;

public class ConsoleInventoryResourceCategory implements Comparable<ConsoleInventoryResourceCategory> {
	private String name;
	private String type;
	private ConsoleInventoryProperty[] properties;
	private ConsoleInventoryResource[] resources;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ConsoleInventoryProperty[] getProperties() {
		return properties;
	}
	public void setProperties(ConsoleInventoryProperty[] properties) {
		this.properties = properties;
	}
	public ConsoleInventoryResource[] getResources() {
		return resources;
	}
	public void setResources(ConsoleInventoryResource[] resources) {
		this.resources = resources;
	}
	@Override
	public int compareTo(ConsoleInventoryResourceCategory o) {
		// The sort key is the name, or the type when the name is null. A null key sorts first and
		// case is ignored, so "disk" against "Disk" returns 0.
		return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name != null ? name : type,
				o.name != null ? o.name : o.type);
	}
}
