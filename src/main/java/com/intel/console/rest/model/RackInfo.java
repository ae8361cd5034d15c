/*
 * Describes a rack: its id and parent id, name and description, power and space capacity, a flag
 * on using PDU power as rack power, a grid position, weight figures and a slot order. Every field
 * is a boxed type, so any unset field reads as null rather than 0 or false.
 */
package com.intel.console.rest.model;

public class RackInfo {
	private Integer id;
	private Integer parentId;
	private String name;
	private String description;
	private Integer powerCapacity;
	private Integer spaceCapacity;
	/**
	 * A Boolean rather than boolean, so the flag has three states: true, false, and null when not
	 * given.
	 */
	private Boolean pduPowerAsRackPower;
	/**
	 * gridX and gridY form the rack's grid position; no range is enforced here.
	 */
	private Integer gridX;
	private Integer gridY;
	/**
	 * weight, miscWeight and weightCapacity are separate numbers; the class does not add or
	 * compare them.
	 */
	private Integer weight;
	private Integer miscWeight;
	private Integer weightCapacity;
	private Integer slotOrder;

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

	public Integer getSpaceCapacity() {
		return spaceCapacity;
	}

	public void setSpaceCapacity(Integer spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}

	public Boolean getPduPowerAsRackPower() {
		return pduPowerAsRackPower;
	}

	public void setPduPowerAsRackPower(Boolean pduPowerAsRackPower) {
		this.pduPowerAsRackPower = pduPowerAsRackPower;
	}

	public Integer getGridX() {
		return gridX;
	}

	public void setGridX(Integer gridX) {
		this.gridX = gridX;
	}

	public Integer getGridY() {
		return gridY;
	}

	public void setGridY(Integer gridY) {
		this.gridY = gridY;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public Integer getMiscWeight() {
		return miscWeight;
	}

	public void setMiscWeight(Integer miscWeight) {
		this.miscWeight = miscWeight;
	}

	public Integer getWeightCapacity() {
		return weightCapacity;
	}

	public void setWeightCapacity(Integer weightCapacity) {
		this.weightCapacity = weightCapacity;
	}

	public Integer getSlotOrder() {
		return slotOrder;
	}

	public void setSlotOrder(Integer slotOrder) {
		this.slotOrder = slotOrder;
	}
}
