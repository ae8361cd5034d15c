/*
 * Describes a row by id, parent id, name and description, with power and weight capacity; it
 * carries the same kind of capacity fields as RackInfo but no space, grid or weight-in-use values.
 */
package com.intel.console.rest.model;

public class RowInfo {
	private Integer id;
	private Integer parentId;
	private String name;
	private String description;
	private Integer powerCapacity;
	/**
	 * All numbers are Integer objects and read null when unset.
	 */
	private Integer weightCapacity;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(Integer powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public Integer getWeightCapacity() {
		return weightCapacity;
	}

	public void setWeightCapacity(Integer weightCapacity) {
		this.weightCapacity = weightCapacity;
	}
}
